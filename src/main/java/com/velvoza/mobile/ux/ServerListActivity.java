/*
 * Shows the stored servers as a list, connects to the one the user taps, and feeds the result of
 * each connection attempt back through a main-thread Handler that ConnectionManager notifies while
 * the activity is resumed. A successful connection opens MainSpinnerActivity. A worker thread then
 * finishes setup and opens any alarm that a push notification was waiting on. Servers also arrive
 * from view links, which are fetched through PushRegistrar and saved via ServerStore, and from
 * push intents, which may connect first and park the alarm id in MainApplication until the
 * connection succeeds. Servers that should stop sending pushes are unregistered from the cloud
 * with a retry count per UUID; the counts are persisted through MainApplication and reloaded in
 * onCreate. The list reads from a cursor that reloadServerList replaces after every change, so
 * serverStore must be open before any of these queries run.
 */
package com.velvoza.mobile.ux;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.iid.FirebaseInstanceId;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;
import com.velvoza.mobile.cloud.PushRegistrar;
import com.velvoza.mobile.cloud.PushRegistrationCallback;
import com.velvoza.mobile.preferences.Preference;
import com.velvoza.mobile.pushnotifications.RegistrationThread;
import com.velvoza.mobile.ux.activities.SettingsActivity;
import com.velvoza.xpmobilesdk.ErrorInfo;
import com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerListActivity extends LocalizedListActivity implements AdapterView.OnItemClickListener, BaseSplashFragment.SplashListener {

    private static final String TAG = "ServerListActivity";
    /**
     * Static so getSelectionMode can answer without an instance. It is set through
     * updateSelectionMode, which disconnects every server when entering the mode, and cleared on
     * back press or after a request-code-1 result.
     */
    private static boolean selectionMode;

    private ServerStore serverStore;
    private Cursor serverCursor;
    private SplashFragment splashFragment;
    private WelcomeFragment welcomeFragment;
    private ConsentFragment consentFragment;
    /**
     * Alarm or event id from the latest push intent. Case 0 of uiHandler passes it to
     * MainSpinnerActivity as the alarmId extra once the connection is up.
     */
    private String pendingAlarmId;

    /**
     * Push registration id, read from shared preferences the first time unregisterFromCloud runs
     * and reused by every later call.
     */
    private String registrationId;
    /**
     * Remaining unregister attempts per server UUID. It is guarded by this activity's monitor
     * because the unregister threads update it. Every change is saved through saveServersToDelete
     * so that onCreate can rebuild it.
     */
    private HashMap<String, Integer> unregisterRetries = new HashMap<String, Integer>();
    /**
     * Set only when onCreate finishes a duplicate instance that is not the task root, so that
     * onResume and onDestroy leave the connections alone.
     */
    private boolean finishing = false;
    /**
     * Held from a settings tap until the next onResume, so repeated taps cannot start several
     * settings screens.
     */
    private ReentrantLock menuLock = new ReentrantLock();

    public static boolean getSelectionMode() {
        return selectionMode;
    }

    /**
     * Created during field initialization on the main thread, so its messages run there. onResume
     * registers it with ConnectionManager and onPause removes it. Every message first redraws the
     * list so that row states follow the connection state.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (getListView() != null)
                invalidateList();
            switch (msg.what) {
                case 101: {
                    // Scans rows in order and selects the first one whose id is connected or
                    // connecting. For example, with rows 0 to 4 and row 2 connecting, the
                    // selection lands on row 2 and the loop stops.
                    int i = 0;
                    for (; i < getListView().getCount(); i++) {
                        long currentID = getListView().getItemIdAtPosition(i);
                        if (ConnectionManager.isConnected(currentID)
                                || ConnectionManager.isConnecting(currentID)) {
                            getListView().setSelection(i);
                            break;
                        }
                    }
                    break;
                }
                case 0: {
                    Logger.debug(TAG, "Received 'connected' message");
                    if (getMainApp().getSession() != null && getMainApp().getSession().getConfig() != null) {
                        // Taps stay disabled until onResume sets the listener again, so a second
                        // tap cannot start another connection while the next screen opens.
                        getListView().setOnItemClickListener(null);
                        Intent intent = new Intent(ServerListActivity.this, MainSpinnerActivity.class);

                        // A non-null push source id means a push arrived before the connection
                        // existed, so the alarm id and source type travel with the intent.
                        if (getMainApp().getPushSourceId() != null)
                        {
                            intent.putExtra("alarmId", pendingAlarmId);
                            intent.putExtra("sourceType", getMainApp().getSpinnerItemId());
                        }

                        // Setup runs off the main thread: filter settings, cache cleanup and push
                        // registration. Then the pending alarm is opened and the pending values
                        // are reset so that it opens only once.
                        new Thread(new Runnable() {
                            public void run() {
                                getMainApp().loadFilterSettingsAsync();
                                getMainApp().clearCachedFiles();

                                RegistrationThread th = new RegistrationThread(getMainApp());
                                th.start();

                                if (getMainApp().getPushSourceId() != null)
                                {
                                    Logger.debug(TAG, "Opening pending alarm: " + getMainApp().getPushSourceId());
                                    getMainApp().openAlarmActivity(ServerListActivity.this, getMainApp().getPushSourceId(), getMainApp().getSpinnerItemId());
                                    getMainApp().setPushSourceId(null);
                                    getMainApp().setSpinnerItemId(0);
                                }
                            }
                        }
                        ).start();

                        // Started without waiting for the worker thread, so the main screen can
                        // appear before that setup is done.
                        startActivity(intent);
                    }
                    break;
                }
                case 9: {
                    Logger.debug(TAG, "Received 'connecting' message");
                    invalidateList();
                    break;
                }
                case 2: {
                    Logger.debug(TAG, "Received 'disconnected' message");
                    break;
                }
                case 7:
                    DialogUtils.makeToast(ServerListActivity.this,
                            getString(R.string.msg_connect_cancelled),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    DialogUtils.makeToast(ServerListActivity.this,
                            getString(R.string.msg_certificate_invalid),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    DialogUtils.makeToast(ServerListActivity.this,
                            getString(R.string.msg_error_connecting),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 12:
                    DialogUtils.makeToast(ServerListActivity.this,
                            getString(R.string.msg_no_valid_connections),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 11:
                    DialogUtils.makeToast(ServerListActivity.this,
                            getString(R.string.msg_access_denied),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 22: {
                    MainApplication.showIncompatibleServerDialog(ServerListActivity.this);
                    break;
                }
                case 16: {
                    DialogUtils.makeToast(ServerListActivity.this,
                            getString(R.string.msg_abs_check_network),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                case 17: {
                    DialogUtils.makeToast(ServerListActivity.this,
                            getString(R.string.msg_abs_check_server),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                case 18: {
                    DialogUtils.makeToast(ServerListActivity.this,
                            getString(R.string.msg_abs_smartconnect_disabled),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                case 19: {
                    DialogUtils.makeToast(ServerListActivity.this,
                            getString(R.string.msg_mobile_clients_not_allowed),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                case 14: {
                    DialogUtils.makeToast(ServerListActivity.this,
                            getString(R.string.msg_only_secondstep_auth_users_accepted),
                            Toast.LENGTH_SHORT).show();
                    break;
                }
                case 3: {
                    // msg.obj carries the ServerInfo whose login failed. LoginActivity receives
                    // its id and the WrongCredentials flag so it asks for credentials again.
                    ServerInfo server = (ServerInfo) msg.obj;
                    Intent intent = new Intent(ServerListActivity.this, LoginActivity.class);
                    intent.putExtra("ServerId", server.getId());
                    intent.putExtra("WrongCredentials", true);
                    startActivity(intent);
                    break;
                }
            }
        }
    };

    /**
     * Builds a ServerInfo from the fetched JSON and saves it. For
     * {"UDN":"u","ServerName":"Lab","Connections":["a","b"]} it stores server Lab with two
     * connection strings and an empty third field. A missing key throws JSONException, which shows
     * the error toast and saves nothing.
     */
    private void addServer(JSONObject serverObj) {
        Logger.debug(TAG, "Add server: " + serverObj.toString());

        try {
            JSONArray conns = serverObj.getJSONArray("Connections");
            List<String> connections = new ArrayList<String>();
            for (int i = 0; i < conns.length(); i++) {
                connections.add(conns.getString(i));
            }
            ServerInfo server = new ServerInfo(serverObj.getString("UDN"), serverObj.getString("ServerName"), "", connections);

            // A short-lived ServerStore does the save and is closed at once. The list is then
            // reloaded from the activity's own store so the new row appears.
            ServerStore str = new ServerStore(this);
            str.saveServer(server);
            str.close();
            reloadServerList();
            invalidateList();
            DialogUtils.makeToast(this, getString(R.string.msgServerAdded, server.getName()), Toast.LENGTH_LONG).show();
        } catch (JSONException ex) {
            ex.printStackTrace();
            DialogUtils.makeToastFromResource(this, R.string.errorUnableToAddServer, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles a view link that carries a serverid query parameter. It fetches that server's
     * details through PushRegistrar using this app's UUID from preferences, then adds the server,
     * asking first if a stored server already has the same UUID.
     */
    private void handleOpenLink(Uri data) {
        if (data == null)
            return;

        Logger.debug(TAG, "Opened from link: " + data.toString());
        final String serverId = data.getQueryParameter("serverid");

        // Rejects the link unless the id is exactly 36 characters. A missing parameter or a
        // 35-character id gets the error toast without any network call.
        if (serverId == null || serverId.length() != 36) {
            DialogUtils.makeToastFromResource(this, R.string.errorUnableToAddServer, Toast.LENGTH_LONG).show();
            return;
        }

        SharedPreferences pref = getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        String appUuid = pref.getString("PushNotifications_APPUUID", null);
        PushRegistrar.fetchServer(this, appUuid, serverId, new PushRegistrationCallback() {
            @Override
            public void onResult(final JSONObject serverObj, ErrorInfo error) {
                if (error != null) {
                    DialogUtils.makeToastFromResource(ServerListActivity.this, R.string.errorUnableToAddServer, Toast.LENGTH_LONG).show();
                    return;
                }

                // Duplicate check by UUID. If the user confirms, the server is stored as a second
                // entry, which is why confirmDeleteServer checks for other entries before
                // unregistering.
                Cursor cursor = serverStore.findServersByUuid(serverId);
                if (cursor.getCount() > 0) {
                    try {
                        DialogUtils.createAlertBuilder(ServerListActivity.this, -1)
                                .setTitle(getString(R.string.titleAddDuplicateServer) + "\n" + serverObj.getString("ServerName"))
                                .setMessage(R.string.dlgAddDuplicateServer)
                                .setNegativeButton(R.string.dlgCancelBtn, null)
                                .setPositiveButton(R.string.dlgOKBtn, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The OK handler adds the server through runOnUiThread, so
                                        // the save and list reload run on the main thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                addServer(serverObj);
                                            }
                                        });
                                    }
                                })
                                .setCancelable(true)
                                .show();

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        DialogUtils.makeToastFromResource(ServerListActivity.this, R.string.errorUnableToAddServer, Toast.LENGTH_LONG).show();
                    }
                } else {
                    addServer(serverObj);
                }
            }
        });
    }

    /**
     * Decides what a tapped push notification opens. When the server is already connected, the
     * alarm opens at once. When the server is stored but not connected, it is connected and the
     * alarm is parked in MainApplication for uiHandler case 0. When the server is unknown locally,
     * it is unregistered so it stops pushing to this device.
     */
    private void handlePushIntent(Intent intent)
    {
        Logger.debug(TAG, "Invoked from Push");
        Bundle extras = intent.getExtras();

        // The alarm id prefers the eventId extra and falls back to alarmId.
        if (extras.getString("eventId") == null)
            pendingAlarmId = extras.getString("alarmId");
        else
            pendingAlarmId = extras.getString("eventId");

        String serverId = extras.getString("serverId");

        // sourceType arrives as a string extra and defaults to 0 when absent.
        int sourceType = extras.getString("sourceType") != null ? Integer.valueOf(extras.getString("sourceType")) : 0;
        if (serverId != null && !serverId.equals("")) {
            if (pendingAlarmId != null && !pendingAlarmId.equals("")) {
                // Opening directly requires both the live session config and ConnectionManager's
                // current server to match the pushed UUID, compared ignoring case.
                if (getMainApp().isChannelConnected() && getMainApp().getSession() != null &&
                        getMainApp().getSession().getConfig() != null && getMainApp().getSession().getConfig().getUuid().equalsIgnoreCase(serverId) &&
                        ConnectionManager.getCurrentServer() != null && ConnectionManager.getCurrentServer().getUuid().equalsIgnoreCase(serverId)) {
                    getMainApp().openAlarmActivity(this, pendingAlarmId, sourceType);
                } else {
                    ConnectionManager.refresh();

                    ServerInfo server = findServer(serverId);
                    if (server != null) {
                        // connectToServer clears the push source id and spinner item id, so they
                        // must be set after this call, not before.
                        connectToServer(server.getId());
                        getMainApp().setPushSourceId(pendingAlarmId);
                        getMainApp().setSpinnerItemId(sourceType);
                    } else {
                        DialogUtils.makeToastFromResource(this, R.string.cannot_process_notification, Toast.LENGTH_SHORT).show();
                        unregisterFromCloud(serverId);
                    }
                }
            } else if (sourceType == 0) {
                // A notification with a server id, no alarm and source type 0 only checks that the
                // server is still stored.
                ServerInfo server = findServer(serverId);
                if (server == null) {
                    DialogUtils.makeToastFromResource(this, R.string.cannot_process_notification, Toast.LENGTH_SHORT).show();
                    unregisterFromCloud(serverId);
                }
            } else {
                DialogUtils.makeToastFromResource(this, R.string.cannot_open_notification, Toast.LENGTH_SHORT).show();
            }
        } else if (getMainApp().isChannelConnected()) {
            // Without a server id, the alarm can only be opened on the current connection.
            getMainApp().openAlarmActivity(this, pendingAlarmId, sourceType);
        } else {
            DialogUtils.makeToastFromResource(this, R.string.cannot_open_notification, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the first stored server with this UUID, or null. The cursor is closed on both paths.
     */
    private ServerInfo findServer(String serverUuid)
    {
        Cursor cursor = serverStore.findServersByUuid(serverUuid);
        ServerInfo result = null;
        if (cursor.getCount() > 0)
        {
            result = serverStore.readServer(cursor);
        }

        cursor.close();
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A second instance launched into an existing task closes at once. The finishing flag
        // stops its onDestroy from disconnecting the servers the first instance is using.
        if (!isTaskRoot()) {
            finishing = true;
            finish();
            return;
        }

        // Lifts every StrictMode thread check on the main thread, so store queries and other
        // blocking calls made here and in the handlers raise no policy violations.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Updates the security provider through Google Play services. Failures are only logged and
        // startup continues.
        try {
            com.google.android.gms.security.ProviderInstaller.installIfNeeded(this);
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.main_server_list);

        setSupportActionBar((Toolbar) findViewById(R.id.action_bar));

        getSupportActionBar().setTitle(R.string.tab_access);

        // Preferences load before ConnectionManager.init runs and before isHideDemoServer and
        // isPushEnabled are read below.
        getMainApp().loadPreferences(getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE));
        getMainApp().setCurrentActivity(this);
        getMainApp().updateAnalyticsTracking();

        ConnectionManager.init((MainApplication) getApplication());
        startService(new Intent(this, com.velvoza.mobile.services.SwipedFromRecentService.class));
        if (serverStore == null)
            serverStore = new ServerStore(this);

        // The store must be open before reloadServerList and the hasServers calls query it.
        serverStore.open();

        reloadServerList();

        // Server count for logServersLoaded. When isHideDemoServer is false, one row is subtracted
        // and the result is clamped at zero: 4 rows log 3 and 0 rows log 0.
        int serverCount = 0;
        if (getMainApp().isHideDemoServer()) {
            if (serverStore.hasServers()) serverCount = serverCursor.getCount();
        } else {
            if (serverStore.hasServers()) {
                serverCount = serverCursor.getCount() - 1;
                if (serverCount < 0) serverCount = 0;
            }
        }
        getMainApp().logServersLoaded(serverCount);

        registerForContextMenu(this.getListView());
        getListView().setOnItemClickListener(this);

        // The launch intent picks exactly one path: push handling, a view link, the welcome
        // fragment when no servers exist and the resource flag allows it, or else the splash
        // fragment. The fragments report their choices back through onOptionSelected.
        if (Boolean.valueOf(getIntent().getBooleanExtra("com.velvoza.InvokedFromPush", false))) {
            handlePushIntent(getIntent());
        } else if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            handleOpenLink(getIntent().getData());
        } else if (!serverStore.hasServers() && getResources().getBoolean(R.bool.oem_enable_welcome_screen)) {
            if (welcomeFragment == null)
                welcomeFragment = WelcomeFragment.newInstance(this);
            showFragment(welcomeFragment);
        } else {
            if (splashFragment == null)
                splashFragment = SplashFragment.newInstance(this);
            showFragment(splashFragment);
        }

        if (getMainApp().isPushEnabled()) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, new com.google.android.gms.tasks.OnSuccessListener<com.google.firebase.iid.InstanceIdResult>() {
                @Override
                public void onSuccess(com.google.firebase.iid.InstanceIdResult instanceIdResult) {
                    instanceIdResult.getToken();
                }
            });
        }

        List<String> pendingUuids;
        // Restores pending unregistrations saved as ';'-separated entries of the form
        // "uuid,retries". For "u1,3;u2,10" the map gets u1=3 and u2=10. The lock is the same one
        // the unregister threads take when they change the map.
        synchronized (this) {
            if (!getMainApp().getServersToDelete().equals("")) {
                String[] srv = getMainApp().getServersToDelete().split(";");

                for (int i = 0; i < srv.length; i++) {
                    String[] parts = srv[i].split(",", -1);
                    unregisterRetries.put(parts[0], Integer.valueOf(parts[1]));
                }
            }
            // Keys are copied so the loop below can call unregisterFromCloud, whose threads modify
            // the map, without iterating the live map.
            pendingUuids = new ArrayList<String>(unregisterRetries.keySet());
        }

        for (String serverUUID : pendingUuids) {
            unregisterFromCloud(serverUUID);
        }

        // The add button is hidden when the resource flag turns off adding servers.
        if (!getResources().getBoolean(R.bool.oem_enable_add_server)) {
            findViewById(R.id.add_server_button).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void editServer(long serverID) {
        ServerInfo server = serverStore.findServer(serverID);
        // Cloud servers are not editable here. Request code 1 makes onActivityResult leave
        // selection mode and reload the list when the form closes.
        if (server.isCloud()) return;
        startActivityForResult(new Intent()
                .setAction(Intent.ACTION_EDIT)
                .setClass(this, ServerDetailsForm.class)
                .putExtra(Intent.EXTRA_UID, serverID), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getMainApp().setCurrentActivity(this);
        // Request code 1 is used by both editServer and startServerDiscovery, so returning from
        // either screen refreshes the list.
        if (requestCode == 1) {
            updateSelectionMode(false);
            reloadServerList();
        }
    }

    public static void setSelectionMode(boolean selectionMode) {
        ServerListActivity.selectionMode = selectionMode;
    }

    public void updateSelectionMode(boolean selectionMode) {
        // Entering selection mode drops all connections first, while leaving it only clears the
        // flag. Both redraw the list.
        if (selectionMode) ConnectionManager.disconnectAll();
        setSelectionMode(selectionMode);
        invalidateList();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.serverlist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the settings item acts, and the method returns true for any item.
        switch (menuItem.getItemId()) {
            case R.id.item_settings_page:
                if (tryAcquireMenuLock()) {
                    Intent intent = new Intent(this, SettingsActivity.class);
                    intent.putExtra(Preference.class.getSimpleName(), "Main");
                    startActivity(intent);
                    break;
                }
        }
        return true;
    }

    protected boolean tryAcquireMenuLock() {
        Logger.debug(TAG, "AB Menu action isLocked: " + menuLock.isLocked() + ".");
        // The isLocked check is needed because ReentrantLock lets the holding main thread lock
        // again, so tryLock alone would succeed on every tap. releaseMenuLock in onResume frees
        // the lock.
        if (menuLock.isLocked())
            return false;
        return menuLock.tryLock();
    }

    /**
     * One unlock is enough because tryAcquireMenuLock never takes the lock twice. An unlock from a
     * thread that does not hold it throws IllegalMonitorStateException, which the catch discards.
     */
    protected void releaseMenuLock() {
        try {
            if (menuLock.isLocked()) {
                Logger.debug(TAG, "AB Menu action release lock.");
                menuLock.unlock();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Calls refresh when an attempt is in progress, disconnects all, then opens discovery with
     * request code 1 so the list reloads on return.
     */
    private void startServerDiscovery() {
        if (ConnectionManager.isConnecting())
            ConnectionManager.refresh();
        ConnectionManager.disconnectAll();
        startActivityForResult(new Intent(ServerListActivity.this, ServerDiscoveryActivity.class), 1);
    }

    /**
     * Tapping the connected row reopens the main screen. Tapping any row while another server is
     * connected or an attempt is in progress only calls refresh and starts nothing new. Only a tap
     * while idle connects.
     */
    private void onServerItemClick(View v, long id) {
        if (ConnectionManager.isConnected(id)) {
            startActivity(new Intent(ServerListActivity.this, MainSpinnerActivity.class));
        } else if (ConnectionManager.isConnected() && !ConnectionManager.isConnected(id)) {
            ConnectionManager.refresh();
        } else if (ConnectionManager.isConnecting()) {
            ConnectionManager.refresh();
        } else {
            connectToServer(id);
        }
    }

    public void onDestroy() {
        // Connections are dropped when this activity ends, unless it was a duplicate instance
        // closed in onCreate.
        if (!finishing) {
            ConnectionManager.disconnectAll();
        }
        if (serverStore != null)
            serverStore.close();
        super.onDestroy();
    }

    /**
     * With several servers, the last connected id is preferred if contains finds it among the
     * stored servers. Otherwise, or when there is exactly one server, the first in the collection
     * is used. With no servers, nothing is attempted.
     */
    private void autoLogin() {
        Logger.debug(TAG, "Attempting auto-login...");
        Collection<ServerInfo> servers = serverStore.getAllServers();
        if (servers.isEmpty()) return;
        ServerInfo chosenServer = null;
        if (servers.size() > 1) {
            long lastId = ConnectionManager.getLastConnectionId();
            if (lastId >= 0) {
                chosenServer = serverStore.findServer(lastId);
                if (!servers.contains(chosenServer)) chosenServer = null;
            }
        }

        if (chosenServer == null) {
            Logger.debug(TAG, "... will connect to the first suitable server");
            chosenServer = servers.iterator().next();
        }
        connectToServer(chosenServer.getId());
    }

    public void onPause() {
        super.onPause();
        // Stops handler messages while the activity is not in the foreground.
        ConnectionManager.removeListener(uiHandler);
    }

    public void onResume() {
        // Restores the taps that uiHandler case 0 disabled.
        getListView().setOnItemClickListener(this);

        SharedPreferences sharedPreferences = getMainApp().getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE);
        // NeedsReset relaunches the app's launch activity with CLEAR_TOP and a ResetNeeded extra,
        // which onNewIntent answers with recreate(). The flag is cleared before starting so the
        // reset happens once.
        if (sharedPreferences.getBoolean("NeedsReset", false)) {
            Context context = getBaseContext();
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ResetNeeded", true);
            SharedPreferences.Editor editor = getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit();
            editor.putBoolean("NeedsReset", false);
            editor.apply();
            startActivity(intent);
        }

        // Skipped for a duplicate instance that onCreate already finished.
        if (!finishing) {
            super.onResume();

            getMainApp().updateAnalyticsTracking();

            releaseMenuLock();
            // The list is reloaded before the listener is added, so the first handler message
            // redraws the fresh cursor.
            reloadServerList();
            ConnectionManager.addListener(uiHandler);

            connectionWatcher.resume(this);

            // The liveness check runs off the main thread. When the watcher reports online but
            // checkServerAlive fails, connectivity is refreshed.
            new Thread("Check connection") {
                public void run() {
                    if (connectionWatcher.isOnlineAndConnected() && !getMainApp().checkServerAlive()) {
                        ConnectivityStateReceiver.refreshConnectivity();
                    }
                    if (ConnectionManager.isConnected() || ConnectionManager.isConnecting()) {
                        // select the active server row once the list is laid out
                        uiHandler.sendEmptyMessageDelayed(101, 384);
                    }
                }
            }.start();

            // A pending settings server id is used as the id of the server to edit, after all
            // connections are dropped.
            if (getMainApp().getPendingSettingsServerId() != null) {
                ConnectionManager.disconnectAll();
                editServer(getMainApp().getPendingSettingsServerId());
            }
        }
    }

    /**
     * Back first leaves selection mode. Otherwise it refreshes an active or pending connection and
     * stays. Only when idle does it leave the activity.
     */
    public void onBackPressed() {
        if (getSelectionMode()) {
            updateSelectionMode(false);
        } else {
            if (ConnectionManager.isConnected() || ConnectionManager.isConnecting()) {
                ConnectionManager.refresh();
                invalidateList();
            } else {
                super.onBackPressed();
            }
        }
    }

    public void invalidateList() {
        // Returns without action when there is no list view; otherwise rows are redrawn from the
        // current adapter.
        if (getListView() == null) return;
        getListView().invalidateViews();
    }

    /**
     * Asks before deleting. One listener serves both buttons and acts only on the positive one.
     */
    public void confirmDeleteServer(final ServerInfo server) {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Disconnects first so the deleted row is not left as the live connection.
                    if (ConnectionManager.isConnected(server.getId())) {
                        ConnectionManager.disconnect(server.getId());
                    }
                    if (!deleteServer(server.getId())) {
                        DialogUtils.makeToastFromResource(ServerListActivity.this, R.string.failed_to_delete_server, Toast.LENGTH_SHORT).show();
                    } else {
                        // The same UUID can be stored twice, so the cloud registration is removed
                        // only when no remaining row has it. For example, with two entries for
                        // UUID u, deleting one still leaves u listed, so nothing is unregistered.
                        if (server.isRegisteredForPush() && server.getUuid() != null && !server.getUuid().equals("")) {
                            Cursor srvUuids = serverStore.getServerUuids();
                            srvUuids.moveToFirst();
                            HashSet<String> uuids = new HashSet<String>();
                            while (!srvUuids.isAfterLast()) {
                                uuids.add(srvUuids.getString(0));
                                srvUuids.moveToNext();
                            }

                            if (!uuids.contains(server.getUuid())) {
                                unregisterFromCloud(server.getUuid());
                            }
                        }
                    }
                }
            }
        };

        AlertDialog.Builder builder = DialogUtils.createAlertBuilder(this, -1);
        builder.setTitle(server.getName())
                .setMessage(R.string.dlgDeleteServerMessage)
                .setPositiveButton(R.string.dlgYesBtn, listener)
                .setNegativeButton(R.string.dlgNoBtn, listener);

        Point size = new Point();
        Display display = getWindowManager().getDefaultDisplay();
        display.getSize(size);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Clears any parked push alarm and drops every connection so that at most one server connects
     * at a time. It then connects the stored server, and the results arrive through uiHandler.
     */
    protected void connectToServer(long id) {
        getMainApp().setPushSourceId(null);
        getMainApp().setSpinnerItemId(0);
        ConnectionManager.disconnectAll();
        invalidateList();
        Logger.debug(TAG, "Server id: " + id);
        final ServerInfo server = serverStore.findServer(id);
        Logger.debug(TAG, "ServerInfo for server: " + server);
        ConnectionManager.connect(this, server);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        onServerItemClick(v, id);
    }

    public void addNewServer(View view) {
        startServerDiscovery();
    }

    private boolean deleteServer(long id) {
        // The list is reloaded so the adapter stops showing the deleted row.
        serverStore.deleteServer(id);
        reloadServerList();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles intents delivered to the running instance. A reset recreates the activity, and
        // push or link intents take the same paths as in onCreate.
        super.onNewIntent(intent);

        if (intent.getBooleanExtra("ResetNeeded", false)) {
            recreate();
        }

        if (Boolean.valueOf(intent.getBooleanExtra("com.velvoza.InvokedFromPush", false))) {
            handlePushIntent(intent);
        } else if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            handleOpenLink(intent.getData());
        }
    }

    public void reloadServerList() {
        // Unmanages and closes the old cursor before replacing it, so only one is open. The
        // filtered cursor is used only when servers exist and isHideDemoServer is set; otherwise
        // all rows are shown.
        if (serverCursor != null) {
            stopManagingCursor(serverCursor);
            serverCursor.close();
            serverCursor = null;
        }

        if (serverStore.hasServers() && getMainApp().isHideDemoServer()) {
            serverCursor = serverStore.getFilteredCursor();
        } else {
            serverCursor = serverStore.getAllServersCursor();
        }
        startManagingCursor(serverCursor);
        setListAdapter(new ServerListAdapter(this, serverCursor, R.layout.server_list_item));
    }


    /**
     * Synchronized with the worker threads it starts, which lock this activity too. It does
     * nothing when push is unavailable. With a network, a worker calls registerPushDevice with
     * false and treats any nonzero result as failure. Without a network, the UUID is only queued.
     */
    private synchronized void unregisterFromCloud(final String serverUUID) {
        if (getMainApp().isPushUnavailable())
            return;

        if (registrationId == null)
            registrationId = getMainApp().getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).getString("PushNotifications_RegistrationId", null);

        if (ConnectivityStateReceiver.isNetworkAvailable(this)) {
            new Thread("Unregister device from cloud") {
                public void run() {
                    boolean failed = getMainApp().registerPushDevice(registrationId, serverUUID, false) != 0;
                    synchronized (ServerListActivity.this) {
                        if (failed) {
                            // The first failure starts the count at 10 and each later failure
                            // counts down, giving 10, then 9, then 8. A success removes the UUID.
                            Integer retriesLeft = unregisterRetries.containsKey(serverUUID) ? unregisterRetries.get(serverUUID) - 1 : 10;
                            unregisterRetries.put(serverUUID, retriesLeft);
                        } else {
                            unregisterRetries.remove(serverUUID);
                        }

                        getMainApp().saveServersToDelete(unregisterRetries);
                    }
                }
            }.start();
        } else if (!unregisterRetries.containsKey(serverUUID)) {
            unregisterRetries.put(serverUUID, 10);
            getMainApp().saveServersToDelete(unregisterRetries);
        }
    }

    @Override
    public void onOptionSelected(int which) {
        // Choices reported by the fragments created with newInstance(this). 1 connects to the last
        // stored server id when it is zero or more, 2 opens discovery, 3 runs autoLogin, 20 shows
        // the consent fragment and 10 shows the splash. Each fragment is created once and reused.
        switch (which) {
            case 1:
                long lastId = serverStore.getLastServerId();
                if (lastId >= 0) connectToServer(lastId);
                break;

            case 2:
                startServerDiscovery();
                break;

            case 3:
                autoLogin();
                break;

            case 20:
                if (consentFragment == null)
                    consentFragment = ConsentFragment.newInstance(this);
                showFragment(consentFragment);
                break;

            case 10:
                if (splashFragment == null)
                    splashFragment = SplashFragment.newInstance(this);
                showFragment(splashFragment);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getSupportFragmentManager().beginTransaction().commitAllowingStateLoss();
    }

    /**
     * Adds the fragment with no container and no tag. commit() requires this to run before the
     * activity saves its state.
     */
    private void showFragment(BaseSplashFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(fragment, null);
        transaction.commit();
    }
}
