/*
 * Shows outputs and events in a list and lets the user trigger one after confirming in a dialog.
 * loadItems clears the list and fetches on a worker thread through OutputEventListBuilder. It then
 * hands the rows to the handler, where message 100 marks the load finished and shows either the
 * list or an error with a retry button. setUserVisibleHint starts a load when the page is shown
 * and no fetch runs (per the static isFetching flag), and cancels one when it is hidden. onPause
 * saves the list's scroll state into listState, and onResume restores it once.
 */
package com.velvoza.mobile.ux;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.xpmobilesdk.communication.Command.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressLint("ValidFragment")
public class OutputsAndEventsFragment extends LoadingFragment {
	
	private static final String logTag = "ac";
	private TextView statusText;
	
	private MainApplication app = null;

	private long lastUpdateTime = ConnectionManager.getConnectionId() - 1;
	
	private List<OutputEventRow> items = new ArrayList<OutputEventRow>();
	private TitledRowAdapter adapter = null;
	
	/** A list state, which should be used for restoring the playlist instance */
	private Parcelable listState = null;
	private boolean loaded = false;

	private Button retryButton = null;
	

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
			
			public void handleMessage(Message msg) {
				switch(msg.what) {
                case 100:
                	Activity activity = getActivity();
                    if (activity != null) {
                    	activity.runOnUiThread(new Runnable() {

		                    @Override
		                    public void run() {
		                        loaded = true;
		                    	// The runnable that replaces items was posted before message 100
		                    	// on this same handler, so the adapter already counts the new rows
		                    	// here. Zero rows means the fetch returned nothing or threw, and
		                    	// onLoaded shows why.
		                    	if (adapter.getCount() > 0) {
		                    		clearStatus();
		                    	} else {
		                    		onLoaded();
		                    	}
		                        // Items are replaced on the UI thread; the adapter is told
		                        // here as well.
		                        adapter.notifyDataSetChanged();
		                    }
		                });
                    }
                    break;
				}
			}
		};
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        app = (MainApplication) getActivity().getApplication();
        // items is the same list that loadItems later clears and refills, each time followed by
        // notifyDataSetChanged.
        adapter = new TitledRowAdapter(getActivity(), R.id.title, items);
		setListAdapter(adapter);
		// An empty StateListDrawable draws nothing, so pressed rows get no selector highlight.
		getListView().setSelector(new StateListDrawable());
        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		llp.setMargins(0, 0, 0, 0); 
        getListView().setLayoutParams(llp);
        getListView().setDivider(null);
        getListView().setDividerHeight(0);
    }
	
	
	@Override
	public void setUserVisibleHint(boolean visibility) {
		super.setUserVisibleHint(visibility);
		
        if (visibility && !isFetching) {
            loadItems();
            clearStatus();
        } 

        // Hiding the page during a fetch cancels the pending request and clears isFetching, so
        // showing it again starts a new load.
        if (!visibility && isFetching) {
            MainApplication.communicationChannel.cancelRequest(requestId);
            isFetching = false;
        }
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	@Override
    public void onResume() {
        super.onResume();
        // Paired with removeListener in onPause(); keep both so the handler is not left registered.
        ConnectionManager.addListener(handler);
        // The saved scroll position is restored and the list reloaded only if state was saved, isVisible()
        // holds and no load has finished yet.
        if (listState != null && isVisible() && !loaded) {
        	//restore list view
        	getListView().onRestoreInstanceState(listState);
        	//update list items
        	loadItems();
        }
		// Cleared after every resume, so a saved scroll position is restored at most once.
		listState = null;
		
		((MainSpinnerActivity)getActivity()).resumeConnectivity();
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_action_list, container, false);
		setLoadingLayout((LoadingLayout) view.findViewById(R.id.loading));
		statusText = (TextView) view.findViewById(R.id.action_list_text);
		retryButton = (Button) view.findViewById(R.id.action_list_retry_button);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadItems();
				clearStatus();
			}
		});		
		view.setBackgroundResource(R.drawable.tiled_background);
        return view;
	}
	
	@Override
	public void onPause() {
		ConnectionManager.removeListener(handler);
		super.onPause();
		// Called directly with a throwaway Bundle only to capture the list's scroll position into
		// listState for onResume.
		onSaveInstanceState(new Bundle());
		
		((MainSpinnerActivity)getActivity()).pauseConnectivity();
	}
	
	/**
	 * Static, so it is shared by every instance of this fragment; it is set when a fetch starts
	 * and cleared in the worker's finally block.
	 */
	static boolean isFetching = false;
	
	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		// Rows without a clickable_list_row view, and positions past the end of items, fall
		// through to the default handling.
		if((v.findViewById(R.id.clickable_list_row) == null) || (position >= items.size())) {
			super.onListItemClick(l, v, position, id);
			return;
		}

		final OutputEventRow entry = items.get(position);
		if (entry == null) {
			super.onListItemClick(l, v, position, id);
			return;
		}
		
		final String trigger = entry.getTrigger();
		// Any type other than TYPE_OUTPUT is treated as an event, choosing the event message and
		// the TriggerEvent command.
		final int messageId = (entry.getType() == OutputEventRow.TYPE_OUTPUT) ? R.string.oe_output_activated : R.string.oe_event_activated;
		final String triggerType = (entry.getType() == OutputEventRow.TYPE_OUTPUT)? "TriggerOutput": "TriggerEvent";
		
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button sends the command; Cancel does nothing, and so does the
				// OK of the not-permitted dialog, which is wired as a negative button.
				if (which == AlertDialog.BUTTON_POSITIVE) {
					Logger.info(logTag, "Activate output/event '" + trigger + "'");
					final String message = getString(messageId, new Object[] {entry.getName()});
					// Read here on the UI thread and reused by the worker thread to show the
					// toast.
					final Activity activity = getActivity();
					Thread thread = new Thread("Send Activate output/event command") {
						
						@Override
						public void run() {
				    		// Runs off the UI thread; the toast appears only after createCommand
				    		// returns.
				    		app.createCommand(triggerType, trigger, null);

							activity.runOnUiThread(new Runnable() {
			    				@Override
			    				public void run() {
			    					Toast toast = DialogUtils.makeToast(activity, message, Toast.LENGTH_SHORT);
									toast.show();						
			    				}
			    			});							
						}
					};
					thread.start();
				}
			}
		};

		// Activatable rows ask for confirmation naming the row; other rows get an information
		// dialog whose single button closes it without sending anything.
		if (entry.isActivatable()) {
			int res = R.string.dlgEventActivateMessage;
			int resTitle = R.string.dlgEventActivateTitle;
			AlertDialog.Builder builder;
			if (entry.getType() == OutputEventRow.TYPE_OUTPUT) {
				res = R.string.dlgOutputActivateMessage;
				resTitle = R.string.dlgOutputActivateTitle;
				builder = new AlertDialog.Builder(getActivity());
			} else {
				builder = DialogUtils.createAlertBuilder(getActivity(), -1);
			}
				
			builder.setTitle(getString(resTitle))
					.setMessage(getString(res, new Object[]{entry.getName()}))
					.setPositiveButton(R.string.dlgOKBtn, clickListener)
					.setNegativeButton(R.string.dlgCancelBtn, clickListener)
					.show();
		} else {
			new AlertDialog.Builder(getActivity())
			.setTitle(getString(R.string.msg_insufficient_rights))
			.setMessage(getString(R.string.event_not_available))
			.setNegativeButton(R.string.dlgOKBtn, clickListener)
			.show();
		}
		
		super.onListItemClick(l, v, position, id);
	}


	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// State is saved only while getView() is non-null.
		if (getView() != null) {
			listState = getListView().onSaveInstanceState();
	    	outState.putParcelable("OutputsAndEventsState", listState);
		}
	}

	/**
	 * Clears the rows and refreshes the adapter first, so old entries vanish at once. Without a
	 * connection it stops there, leaving an empty list and sending no message 100.
	 */
	protected void loadItems() {
		items.clear();
		adapter.notifyDataSetChanged();
		// Show loading indicator.
		if (ConnectionManager.isConnected()) {
			isFetching = true;
			showLoading(new View[0]);
			// The worker fills a local list that replaces items on the UI thread; the finally block
			// resets the flag, hides loading and sends message 100 even if the fetch throws.
			Thread thread = new Thread("Thread for pulling outputs and events") {
	
				@Override
				public void run() {
					OutputEventListBuilder builder = new OutputEventListBuilder(getActivity());
					final List<OutputEventRow> fetched = new ArrayList<OutputEventRow>();
					try {
						Logger.debug(logTag, "Fetching all outputs and events...");
						
						HashMap<String, List<List<ListItem>>> data = app.getOutputsAndEvents(null);
						builder.addOutputs(fetched, data);
						builder.addEvents(fetched, data);
					} finally {
						isFetching = false;					
						// Inform list adapter about changes. Put event into the end of the queue.	
						hideLoading(new View[0]);
						// The swap is posted so items changes only on the handler's thread, and it
						// is queued ahead of message 100, which relies on the new count.
						handler.post(new Runnable() {
							@Override
							public void run() {
								items.clear();
								items.addAll(fetched);
								adapter.notifyDataSetChanged();
							}
						});
						handler.sendEmptyMessage(100);
					} 
				}
			};
			thread.start();
		}

	}
	
	@Override
	protected void onLoaded() {
		// Nothing to update while getView() is null.
		if (getView() == null) {
			return;
		}
		
		// From the handler this runs when a load gave no rows. While connected, the retry button
		// is offered; without a connection, only the no-connection text is shown.
		if (ConnectionManager.isConnected()) {
			statusText.setText(getString(R.string.error_unable_to_load_outputs_events));
			retryButton.setVisibility(View.VISIBLE);
		} else {
			statusText.setText(getString(R.string.error_text_NoConnection));
			retryButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Like onLoaded, it does nothing once the view is gone, since statusText and retryButton
	 * belong to that view.
	 */
	private void clearStatus() {
		if (getView() == null) {
			return;
		}
		
		statusText.setText("");
		retryButton.setVisibility(View.INVISIBLE);
	}
}
