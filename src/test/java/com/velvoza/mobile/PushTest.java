/*
 * Checks push handling under Robolectric. setUp gives the messaging service a token, and logging
 * in from the server list must register that token with the StandInServer and with a push gateway
 * whose URL points at the same server. A delivered message must become one notification whose tap
 * opens its alarm, and turning push off on the server form must drop the registration. setUp
 * stores the entry under the fixed SERVER_ID because gateway registrations are keyed by server id
 * and app uuid. tearDown disconnects the application and sets the entry's ConnectionManager state,
 * which is reached through static calls and so outlives each activity.
 */
package com.velvoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.velvoza.mobile.pushnotifications.MyFirebaseMessagingService;
import com.velvoza.mobile.ux.AlarmDetailsActivity;
import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.mobile.ux.ServerDetailsForm;
import com.velvoza.mobile.ux.ServerListActivity;
import com.velvoza.standin.StandInServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Push: the token registered at login, a message posted as a notification that opens its alarm, push off unregisters. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * SERVER_ID goes into the stored entry, the message data and the gateway key. ALARM_ID goes
     * into the message data and is expected back as the alarmId extra.
     */
    private static final String SERVER_ID = "a1b2c3d4-0000-4000-8000-000000000001";
    private static final String ALARM_ID = "44444444-0000-4000-8000-000000000001";
    private StandInServer server;
    private ServerInfo info;
    private MainApplication app;

    @Before
    public void setUp() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        server = StandIn.start();
        // The gateway URL points at the same server's port, so that server answers push
        // registrations as well. commit writes it before any screen reads it.
        app.getSharedPreferences("XProtectMobile_Preferences", Context.MODE_PRIVATE).edit()
                .putString("PushGatewayUrl", "http://127.0.0.1:" + server.getPort()).commit();
        info = StandIn.store(server, "admin", "admin");
        info.setServerId(SERVER_ID); // the server's id, as discovery and add-by-id store it
        // The store is opened, updated and closed, so the launcher reads the entry with its server
        // id.
        ServerStore store = new ServerStore(app);
        store.updateServer(info);
        store.close();
        // Firebase hands the new token to the app's messaging service
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("token-1");
    }

    @After
    public void tearDown() {
        app.disconnect();
        // Uses ConnectionManager's static state, so it is set here after each test rather than
        // left for the next one.
        ConnectionManager.setState(info.getId(), 0);
        server.stop();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls in 50 ms steps for up to 20 s and fails with what as the message.
        assertTrue(what, StandIn.await(20000, 50, done));
    }

    private static Intent next(Activity activity, Class<?> screen) throws InterruptedException {
        Intent[] next = new Intent[1];
        // Every poll consumes one started intent, so intents for other screens are dropped until
        // one for screen arrives. The one-element array lets the lambda hand that intent out.
        await(screen.getSimpleName() + " started", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null
                && next[0].getComponent().getClassName().equals(screen.getName()));
        return next[0];
    }

    /** Taps the stand-in's row in the launcher: the login, and after it the push registration. */
    private void loginFromTheList() throws InterruptedException {
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        // Clicks the row whose item id equals the stored entry's id, which starts the login.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getItemIdAtPosition(i) == info.getId()) list.performItemClick(list.getChildAt(i), i, info.getId());
        }
        // Returns only once the gateway holds a token for this device.
        await("registered", () -> registeredToken() != null);
    }

    /** The token the push gateway keeps for this device and the stand-in. */
    private String registeredToken() {
        // Gateway entries are keyed "serverId/appUuid", and the result is null when none is
        // registered. The server's own registration is keyed by the app uuid alone.
        return server.getPushDevices().get(SERVER_ID + "/" + app.getAppUuid());
    }

    /** A push message for the stand-in's alarm, received as the messaging service gets it: the one notification it posts. */
    private Notification deliver(String titleLocKey, String key, String value) {
        Bundle data = new Bundle();
        data.putString("serverId", SERVER_ID);
        data.putString("eventId", ALARM_ID);
        // The same fields for every message; only titleLocKey and one extra key/value pair change
        // per test.
        data.putString("sourceType", "2");
        data.putString("title_loc_key", titleLocKey);
        data.putString(key, value);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted, and it is the one returned.
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void loginRegistersTheToken() throws Exception {
        loginFromTheList();
        assertEquals("token-1", server.getPushDevices().get(app.getAppUuid())); // with the server
        assertEquals("token-1", registeredToken()); // with the push gateway
    }

    @Test
    public void messageOpensItsAlarm() throws Exception {
        // The subtitle value becomes the notification's content text.
        Notification notification = deliver("Motion detected", "subtitle", "Entrance");
        assertEquals("Entrance", shadowOf(notification).getContentText());

        // the tap: the launcher connects to the message's server, then opens the alarm in the main screen
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class, tap).setup().get();
        Intent[] alarm = new Intent[1]; // openAlarmActivity's, beside the connected message's main screen
        // The extra StartupSpinnerItemId of 2 tells the alarm intent apart from the main-screen
        // intent started for the connection.
        await("alarm section opened", () -> (alarm[0] = shadowOf(list).getNextStartedActivity()) != null
                && alarm[0].getIntExtra("StartupSpinnerItemId", -1) == 2);
        assertEquals(ALARM_ID, alarm[0].getStringExtra("alarmId"));
        MainSpinnerActivity main = Robolectric.buildActivity(MainSpinnerActivity.class, alarm[0]).setup().get();
        // The main screen built from that intent must go on to AlarmDetailsActivity with the same
        // alarmId.
        assertEquals(ALARM_ID, next(main, AlarmDetailsActivity.class).getStringExtra("alarmId"));
    }

    @Test
    public void titleTakesTheMessageArgument() throws Exception {
        // title_loc_args is a JSON array string. With the key "oe_event_activated", the argument
        // "Back door" must give the title "Back door activated".
        Notification notification = deliver("oe_event_activated", "title_loc_args", "[\"Back door\"]");
        assertEquals("Back door activated", shadowOf(notification).getContentTitle());
    }

    @Test
    public void pushOffUnregisters() throws Exception {
        loginFromTheList();

        // ACTION_EDIT with EXTRA_UID opens the form on the stored entry.
        Intent edit = new Intent(Intent.ACTION_EDIT).setClass(app, ServerDetailsForm.class).putExtra(Intent.EXTRA_UID, info.getId());
        ServerDetailsForm form = Robolectric.buildActivity(ServerDetailsForm.class, edit).setup().get();
        ((CompoundButton) form.findViewById(R.id.chkbox_push_notifications)).setChecked(false);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.item_save_server_edit));
        // Saving with push unchecked must remove the gateway entry, and the wait polls until the
        // key reads null.
        await("unregistered", () -> registeredToken() == null);
    }

    @Test
    public void messageForAnUnknownServerIsNotOpened() throws Exception {
        // This server id is not in the store, so the launcher cannot match the message to an
        // entry.
        Intent tap = new Intent(app, ServerListActivity.class).putExtra("com.velvoza.InvokedFromPush", true)
                .putExtra("serverId", "00000000-0000-4000-8000-000000000099").putExtra("alarmId", ALARM_ID).putExtra("sourceType", "2");
        ServerListActivity list = Robolectric.buildActivity(ServerListActivity.class, tap).setup().get();
        // It shows the cannot-process toast and starts no activity.
        assertEquals(list.getString(R.string.cannot_process_notification), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(list).getNextStartedActivity());
    }
}
