/*
 * Binds rows of a server cursor to list items, showing each server's name, connection state,
 * default star, lock icon and a popup menu. Each bind reads a ServerInfo from the cursor row
 * through a new ServerStore and asks ConnectionManager for live state, so a row reflects
 * connections only when it is rebound. Menu and star actions cast the context to
 * ServerListActivity and call back into it, and star changes are written to the store before the
 * list is reloaded.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;

import java.util.Locale;

public class ServerListAdapter extends CursorAdapter {
	private Context context = null;
	private LayoutInflater inflater = null;
	private int layoutId = 0;

	public ServerListAdapter(Context context, Cursor cursor, int layoutId) {
		// The true argument asks CursorAdapter to requery automatically when the cursor's content
		// changes.
		super(context, cursor, true);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layoutId = layoutId;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The view id becomes the row's cursor position, replacing the 0 set in newView.
		view.setId(cursor.getPosition());

		TextView title = (TextView) view.findViewById(R.id.title);
		TextView desc = (TextView) view.findViewById(R.id.description);

		// Column 0 of the cursor is taken as the connection id given to ConnectionManager.
		long connectionId=cursor.getLong(0);

		if (title != null && desc != null) {
			ServerStore store = new ServerStore(this.context);
			ServerInfo info = store.readServer(cursor);
			bindServerRow(info, title, desc, (ImageView) view.findViewById(R.id.imageDefaultServer), (ImageView) view.findViewById(R.id.imageLock), connectionId, (ImageButton) view
					.findViewById(R.id.menu_button));

			// While a connection attempt runs, the star is hidden and a progress spinner shown;
			// otherwise the spinner hides and the star returns for servers that are not fixed.
			if(ConnectionManager.isConnecting(connectionId)){
				((ImageView) view.findViewById(R.id.imageDefaultServer)).setVisibility(View.GONE);
				view.findViewById(R.id.progressBarLoading).setVisibility(View.VISIBLE);
			}else{
				if(!info.isFixed()) view.findViewById(R.id.imageDefaultServer).setVisibility(View.VISIBLE);
				view.findViewById(R.id.progressBarLoading).setVisibility(View.GONE);
			}
		}
	}

	private void bindServerRow(final ServerInfo info, TextView title,
                               TextView desc, ImageView imgIcon,
                               ImageView imgIconLock, long connectionId,
                               ImageButton menuButton) {
		final boolean connected = ConnectionManager.isConnected(connectionId);
		
        MainApplication app = ((MainApplication) ((Activity)context).getApplication());
		app.applyLocale((Locale)null);
		
		if (title != null) {
			title.setText(info.getName());
		}
		
		if (desc != null) {
			// A connected server shows the connected text in the accent colour in place of its
			// stored description.
			if (connected) {
				desc.setText(R.string.srv_connected);
				title.setTextColor(context.getResources().getColor(R.color.colorAccent));
				desc.setTextColor(context.getResources().getColor(R.color.colorAccent));
			} else {
				desc.setText(info.getDescription());
				title.setTextColor(context.getResources().getColor(R.color.textColorPrimary));
				desc.setTextColor(context.getResources().getColor(R.color.textColorPrimary));
			}
		}

		if(info != null && !info.isFixed()) {
			menuButton.setVisibility(View.VISIBLE);
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The button's height is saved and set to 0 while the popup is open; the
					// dismiss listener puts the saved height back.
					final int height = v.getHeight();
                    v.getLayoutParams().height = 0;
                    v.requestLayout();

					PopupMenu popup = new PopupMenu(context, v);

					// The menu is chosen by the connection state at tap time, using the server's
					// own id rather than the cursor's connection id.
					if(ConnectionManager.isConnected(info.getId())) {
						popup.inflate(R.menu.connected_server_list_item_menu);
					} else {
							popup.inflate(R.menu.server_list_item_menu);
					}

					popup.show();
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch(item.getItemId()) {
							case R.id.item_connect_server:
								// If any connection attempt is in progress,
								// ConnectionManager.refresh() runs before the new connection is
								// requested.
								if(ConnectionManager.isConnecting()){
	    							ConnectionManager.refresh();
	    						}
	    						((ServerListActivity)context).connectToServer(info.getId());
								break;
							case R.id.item_disconnect_server:
								ConnectionManager.disconnect(info.getId());
								break;
							case R.id.edit_server:
								// Every connection is dropped before the edit screen opens.
								ConnectionManager.disconnectAll();
								((ServerListActivity)context).editServer(info.getId());
								break;
							case R.id.delete_server:
								((ServerListActivity)context).confirmDeleteServer(info);
								break;
							}
							return true;
						}
					});
					
					popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
						@Override
						public void onDismiss(PopupMenu menu) {
							v.getLayoutParams().height = height;
	                        v.requestLayout();
						}
					});
				}
			});

			imgIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reloads the server by id instead of using the bound info, then toggles bit 2
					// of its flags. When isDefault() is false, clearDefaultServer() runs first,
					// the bit is set and a toast names the server; otherwise the bit is cleared.
					// Either way the server is saved and the list reloaded.
					ServerStore store = new ServerStore(context);
					ServerInfo snfo = store.findServer(info.getId());
					store.open();

					if(!snfo.isDefault()) {
						store.clearDefaultServer();
						snfo.setFlags(snfo.getFlags() | 2);
						String msg = context.getResources().getString(R.string.msg_server_set_default, snfo.getName());
						Toast toast = DialogUtils.makeToast(context, msg, Toast.LENGTH_SHORT);
						toast.show();
					}else {
						snfo.setFlags(snfo.getFlags() & ~2);
					}
					store.updateServer(snfo);
					((ServerListActivity)context).reloadServerList();
				}
			});
		}

		// The star art follows isDefault(); fixed servers get neither a star nor a menu button.
		if(imgIcon != null && !info.isFixed()) {
			imgIcon.setImageResource(info.isDefault() ? R.drawable.star_full : R.drawable.star);
		}
		
		if(info.isFixed()) {
			imgIcon.setVisibility(View.GONE);
			menuButton.setVisibility(View.GONE);
		}

		// The lock shows only for a secure server that is connected through a session reporting a
		// secure connection; disconnected or non-secure servers hide it.
		if (imgIconLock != null && info.isSecure()) {
			if (ConnectionManager.isConnected(connectionId)) {
				if (app.getSession() != null && app.getSession().isSecureConnection()) {
					imgIconLock.setImageResource(R.drawable.secure_connection);
					imgIconLock.setVisibility(View.VISIBLE);
				}
			} else {
				imgIconLock.setVisibility(View.GONE);
			}
		} else {
			imgIconLock.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(layoutId, null);
		view.setId(0);
		return view;
	}
	
    @Override
    public int getCount() {
        // With no cursor set, the list reports no rows instead of delegating to CursorAdapter.
        if (getCursor() == null) {
            return 0;
        }
        return super.getCount();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
