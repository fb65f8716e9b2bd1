/*
 * Keeps one shared instance that reacts to connectivity and server-connection messages for
 * whichever activity context it was last given. resume registers the two handlers and pause
 * removes them, so callers must pair these calls around the activity lifecycle. While the handlers
 * are registered, connectivity codes drive a shared progress dialog that reports connection loss
 * and reconnect progress. Server errors and failed reconnects end on the server list with a toast.
 * Every banner method first checks isBannerSupported, which returns false, so each banner path
 * stops at that check.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ux.activities.AboutActivity;
import com.velvoza.mobile.ux.activities.SettingsActivity;
import com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver;

public class ConnectionBannerManager {
    private static final String TAG = "n";
    /**
     * Created lazily by getInstance and then kept for the process; getInstance and resume both
     * replace its context.
     */
    private static ConnectionBannerManager instance;
    /**
     * The activity context most recently passed in. Dialogs, strings, the banner views and the
     * server-list intent all use it, so it must be current before any handler message arrives.
     */
    private Context context;
    private Refreshable listener;
    /**
     * Static, so one dialog is shared across calls. dismissDialog sets it back to null, and
     * showErrorAndReturn acts only while it is non-null.
     */
    private static ProgressDialog progressDialog;
    /**
     * Receives connectivity codes from ConnectivityStateReceiver between resume and pause. The
     * no-argument Handler runs handleMessage on the Looper of the thread that built this instance.
     */
    private Handler connectivityHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    // Code 1000 shows the lost-connection dialog only while a server session is
                    // still marked connected, and it removes the banner in every case.
                    if (ConnectionManager.isConnected()) {
                        ConnectionBannerManager.this.showConnectionLostDialog();
                    }
                    ConnectionBannerManager.this.removeBanner();
                    break;
                case 1002:
                    Logger.info(TAG, "Reconnecting...");
                    // Reconnect progress only updates a dialog that already exists; no dialog is
                    // created here.
                    if (progressDialog != null) {
                        progressDialog.setMessage(ConnectionBannerManager.this.context.getString(R.string.dlgReconnectingMsg));
                    }
                    break;
                case 1003:
                    Logger.info(TAG, "Reconnect completed");
                    if (progressDialog != null) {
                        progressDialog.setMessage(ConnectionBannerManager.this.context.getString(R.string.dlgReconnectCompletedMsg));
                        ConnectionBannerManager.this.dismissDialog();
                    }
                    // The listener is refreshed even when no dialog was open, and the
                    // connected-banner path then runs.
                    if (ConnectionBannerManager.this.listener != null) {
                        ConnectionBannerManager.this.listener.refresh();
                    }
                    ConnectionBannerManager.this.onServerConnected();
                    break;
                case 1004:
                    Logger.debug(TAG, "Reconnect failed");
                    // Codes 1004 and 1005 differ only in their message; showErrorAndReturn does
                    // nothing unless a dialog exists.
                    ConnectionBannerManager.this.showErrorAndReturn(ConnectionBannerManager.this.context.getString(R.string.msg_reconnect_failed));
                    break;
                case 1005:
                    ConnectionBannerManager.this.showErrorAndReturn(ConnectionBannerManager.this.context.getString(R.string.msg_unable_to_reconnect));
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Receives ConnectionManager events while it is added in resume. Code 0 runs the
     * connected-banner path, 2 removes the banner, 14 and 19 return to the server list with
     * different errors, and any other code is only passed to super.
     */
    private Handler serverHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == 0) {
                Logger.debug(TAG, "Server connected and must show banner");
                ConnectionBannerManager.this.onServerConnected();
            } else if (what == 2) {
                Logger.debug(TAG, "Server disconnected and must hide banner");
                ConnectionBannerManager.this.removeBanner();
            } else if (what != 14) {
                if (what == 19) {
                    ConnectionBannerManager.this.showErrorAndReturn(ConnectionBannerManager.this.context.getString(R.string.msg_mobile_clients_not_allowed));
                }
            } else {
                ConnectionBannerManager.this.showErrorAndReturn(ConnectionBannerManager.this.context.getString(R.string.msg_only_secondstep_auth_users_accepted));
            }
            super.handleMessage(msg);
        }
    };

    private ConnectionBannerManager(Context context) {
        this.context = context;
    }

    /**
     * Always overwrites the context with the argument, so the last caller wins. For example, if
     * two fragments call this in turn, the second one's activity is used for both.
     */
    public static ConnectionBannerManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectionBannerManager(context);
        }
        instance.context = context;
        return instance;
    }

    /**
     * Both handlers are released and the dialog is dropped before the banner step, so later
     * messages do not reach this manager.
     */
    public void pause() {
        ConnectivityStateReceiver.unregisterHandler(this.connectivityHandler);
        dismissDialog();
        ConnectionManager.removeListener(this.serverHandler);
        // The early return is taken when the context does allow a banner, so
        // updateBannerVisibility runs only for excluded contexts.
        if (shouldShowBanner()) {
            return;
        }
        updateBannerVisibility();
    }

    /**
     * The context is set before the state check, so any lost-connection dialog is built on the new
     * activity. That dialog opens when the receiver is not CONNECTED but a server session is still
     * marked connected.
     */
    public void resume(Context context) {
        ConnectivityStateReceiver.registerHandler(this.connectivityHandler);
        this.context = context;
        if (ConnectivityStateReceiver.getState() != ConnectivityStateReceiver.ConnectionState.CONNECTED && ConnectionManager.isConnected()) {
            showConnectionLostDialog();
        }
        ConnectionManager.addListener(this.serverHandler);
        if (shouldShowBanner()) {
            return;
        }
        applyBanner(false);
    }

    /**
     * True only for a FragmentActivity that is none of the listed screens. The
     * FullScreenGisMapActivity test is a substring match on the class name, so any class whose
     * name contains it is excluded as well.
     */
    private boolean shouldShowBanner() {
        return !this.context.getClass().getName().contains("FullScreenGisMapActivity")
                && !(this.context instanceof CreateInvestigationActivity)
                && !(this.context instanceof CreateInvestigationActivity)
                && !(this.context instanceof FullScreenActivity)
                && !(this.context instanceof InvestigationDetailsActivity)
                && this.context instanceof FragmentActivity;
    }

    /**
     * A dialog that is already showing only gets its message reset. A new dialog is built only
     * when none exists, and the final show is reached only for an existing dialog that is hidden.
     */
    public void showConnectionLostDialog() {
        ProgressDialog progressDialog2 = progressDialog;
        if (progressDialog2 != null && progressDialog2.isShowing()) {
            progressDialog.setMessage(this.context.getString(R.string.dlgConnectionLostMsg));
            return;
        }
        ProgressDialog progressDialog3 = progressDialog;
        if (progressDialog3 == null || progressDialog3.isShowing()) {
            progressDialog = new ProgressDialog(this.context, R.style.CustomAlertDialogStyle);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setIcon(android.R.drawable.ic_dialog_alert);
            progressDialog.setTitle(R.string.dlgConnectionLostTitle);
            // The first text follows the receiver state, so a dialog opened during a reconnect
            // says it is reconnecting.
            if (ConnectivityStateReceiver.getState() == ConnectivityStateReceiver.ConnectionState.RECONNECTING) {
                progressDialog.setMessage(this.context.getString(R.string.dlgReconnectingMsg));
            } else {
                progressDialog.setMessage(this.context.getString(R.string.dlgConnectionLostMsg));
            }
            // The dialog is cancelable, and cancelling it gives up on the reconnect: all servers
            // are disconnected, the server list opens, and a toast confirms.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ConnectionBannerManager.this.returnToServerList();
                    DialogUtils.makeToastFromResource(ConnectionBannerManager.this.context, R.string.msg_reconnect_cancelled, 0).show();
                }
            });
            progressDialog.show();
            return;
        }
        progressDialog.show();
    }

    private void dismissDialog() {
        ProgressDialog progressDialog2 = progressDialog;
        if (progressDialog2 != null) {
            if (progressDialog2.isShowing()) {
                progressDialog.dismiss();
            }
            // Clearing the field lets the next showConnectionLostDialog build a new dialog on the
            // current context, and it makes showErrorAndReturn a no-op until then.
            progressDialog = null;
        }
    }

    /**
     * Disconnects every server and refreshes ConnectionManager, then starts ServerListActivity
     * from the stored context with fixed intent flags.
     */
    public void returnToServerList() {
        ConnectionManager.disconnectAll();
        ConnectionManager.refresh();
        Intent intent = new Intent(this.context.getApplicationContext(), ServerListActivity.class);
        intent.setFlags(603979776);
        this.context.startActivity(intent);
    }

    /**
     * Errors that arrive with no dialog open are dropped. Otherwise it removes the banner, clears
     * the dialog, goes to the server list and then toasts the error.
     */
    private void showErrorAndReturn(String error) {
        if (progressDialog != null) {
            removeBanner();
            dismissDialog();
            returnToServerList();
            DialogUtils.makeToast(this.context, error, 1).show();
        }
    }

    /**
     * Needs both a connected server session and an available network; if either is false, the
     * result is false.
     */
    public boolean isOnlineAndConnected() {
        return ConnectionManager.isConnected() && ConnectivityStateReceiver.isNetworkAvailable(this.context);
    }

    public void setListener(Refreshable refreshable) {
        this.listener = refreshable;
    }

    public void hideBanner() {
        applyBanner(false);
    }

    public void refreshBanner() {
        updateBannerVisibility();
    }

    private void onServerConnected() {
        if (!isBannerSupported()) {
            return;
        }
        Activity activity = (Activity) this.context;
        if (activity == null) {
            return;
        }
        MainApplication application = (MainApplication) activity.getApplication();
        if (application.isHideBanner()) {
            return;
        }
        application.refreshBanner();
        applyBanner(true);
    }

    /**
     * Returns false, so onServerConnected, removeBanner, updateBannerVisibility and applyBanner
     * all return at their first check.
     */
    private boolean isBannerSupported() {
        return false;
    }

    private void removeBanner() {
        if (!isBannerSupported()) {
            return;
        }
        Activity activity = (Activity) this.context;
        View contentView = getContentView(activity);
        if (contentView != null && (contentView instanceof ViewGroup)) {
            View findViewById = contentView.findViewById(R.id.bannerScroll);
            if (findViewById != null) {
                BannerScrollView bannerScrollView = (BannerScrollView) findViewById;
                bannerScrollView.hideBanner();
                ((ViewGroup) contentView).removeView(bannerScrollView);
            }
            ((MainApplication) activity.getApplication()).resetBanner();
        }
    }

    /**
     * When connected and not hidden by the application, asks an existing banner view to save its
     * state and leaves it in place; in any other case the banner is removed.
     */
    private void updateBannerVisibility() {
        if (!isBannerSupported()) {
            return;
        }
        Activity activity = (Activity) this.context;
        if (ConnectionManager.isConnected() && !((MainApplication) activity.getApplication()).isHideBanner()) {
            View contentView = getContentView(activity);
            if (contentView != null) {
                View findViewById = contentView.findViewById(R.id.bannerScroll);
                if (findViewById != null) {
                    ((BannerScrollView) findViewById).saveBannerState();
                    return;
                }
                return;
            }
            return;
        }
        removeBanner();
    }

    /**
     * Stops a running application banner, reuses or creates the banner view, attaches it only if
     * it is not already a child, then shows it with hasBanner passed through.
     */
    private void applyBanner(boolean hasBanner) {
        if (!isBannerSupported()) {
            return;
        }
        Activity activity = (Activity) this.context;
        if (ConnectionManager.isConnected() && !((MainApplication) activity.getApplication()).isHideBanner()) {
            MainApplication application = (MainApplication) activity.getApplication();
            if (application.isBannerOpen()) {
                application.stopBanner();
            }
            View contentView = getContentView(activity);
            if (contentView != null && (contentView instanceof ViewGroup)) {
                BannerScrollView banner = findOrCreateBanner(contentView);
                // ViewGroup.addView rejects a view that already has a parent, so this check keeps
                // the same banner from being added twice.
                if (banner.getParent() != contentView) {
                    addBannerToGroup((ViewGroup) contentView, banner);
                }
                banner.showBanner(hasBanner);
                return;
            }
            return;
        }
        removeBanner();
    }

    private BannerScrollView findOrCreateBanner(View layout) {
        BannerScrollView bannerScrollView = (BannerScrollView) layout.findViewById(R.id.bannerScroll);
        return bannerScrollView == null ? new BannerScrollView(this.context) : bannerScrollView;
    }

    private void addBannerToGroup(ViewGroup viewGroup, View bannerScrollView) {
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(-1, -2);
        l.gravity = 80;
        viewGroup.addView(bannerScrollView, l);
        // Brought to the front so it draws above content children that were added before it.
        viewGroup.bringChildToFront(bannerScrollView);
    }

    /**
     * peekDecorView does not create a decor view, so null is returned for a window that has none
     * yet, as well as for ineligible activities.
     */
    private View getContentView(Activity activity) {
        View decorView;
        if (isActivityEligible(activity) && (decorView = activity.getWindow().peekDecorView()) != null) {
            return decorView.findViewById(android.R.id.content);
        }
        return null;
    }

    /**
     * False for null, AboutActivity and SettingsActivity, so those activities never get a content
     * view for the banner.
     */
    private boolean isActivityEligible(Activity activity) {
        return (activity == null || (activity instanceof AboutActivity) || (activity instanceof SettingsActivity)) ? false : true;
    }
}
