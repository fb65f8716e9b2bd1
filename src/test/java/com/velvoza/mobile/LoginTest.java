package com.velvoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.velvoza.mobile.ux.LoginActivity;
import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.mobile.ux.SecondStepVerificationActivity;
import com.velvoza.mobile.ux.ServerListActivity;
import com.velvoza.mobile.ux.ViewListFragment;
import com.velvoza.standin.StandInServer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** From the server list a tap on a stored server logs in to the stand-in and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Set by tap; null if a test fails before starting it, which stop() checks.
     */
    private StandInServer server;
    /**
     * The stored entry, whose id identifies both the list row and the connection state.
     */
    private ServerInfo info;

    /** Connection state is static: log out now, so the next test starts disconnected. */
    @After
    public void stop() {
        ((MainApplication) RuntimeEnvironment.getApplication()).disconnect();
        // State 0 is written for this server's id so the next test starts disconnected.
        if (info != null) ConnectionManager.setState(info.getId(), 0);
        if (server != null) server.stop();
    }

    /** Starts the launcher with the stand-in (running or not) stored with these credentials and taps its row. */
    private ServerListActivity tap(String user, String password, boolean running) throws Exception {
        server = StandIn.start();
        info = StandIn.store(server, user, password);
        // Stopped only after being stored, so the row still shows while every connection attempt
        // fails.
        if (!running) server.stop();
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        // Advances the looper three seconds so the list's loading and any delayed work run before
        // rows are read.
        ShadowLooper.idleMainLooper(Duration.ofSeconds(3).toMillis(), TimeUnit.MILLISECONDS);
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by item id to the stored server's id, not by position, since other
            // stored servers may come first.
            if (list.getItemIdAtPosition(i) == info.getId()) list.performItemClick(list.getChildAt(i), i, info.getId());
        }
        return activity;
    }

    /** Waits until done (the login runs on threads, its answers come through the main looper). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The result is ignored; callers assert right after, so a timeout shows up as that
        // assertion failing.
        StandIn.await(20000, 50, done);
    }

    /** The next screen the activity starts. */
    private static Intent next(Activity activity) throws InterruptedException {
        // A one-element array lets the lambda keep the intent it consumed; getNextStartedActivity
        // removes each intent as it returns it.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertNotNull("a screen was started", next[0]);
        return next[0];
    }

    @Test
    public void rightCredentialsOpenTheViews() throws Exception {
        Intent next = next(tap("admin", "admin", true));
        assertEquals(MainSpinnerActivity.class.getName(), next.getComponent().getClassName());
        MainSpinnerActivity main = Robolectric.buildActivity(MainSpinnerActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.section_content) instanceof ViewListFragment);
    }

    @Test
    public void wrongPasswordAsksAgain() throws Exception {
        Intent next = next(tap("admin", "wrong", true));
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        // The wrong password brings up the login screen with its wrong-credentials label shown.
        assertTrue(login.findViewById(R.id.lblWrongCredentials).isShown());

        ((EditText) login.findViewById(R.id.editPassword)).setText("admin");
        login.findViewById(R.id.item_login).performClick(); // "Log in" stands on the toolbar, not in the overflow
        // Connecting happens asynchronously after the login click.
        await(() -> ConnectionManager.isConnected(info.getId()));
        assertTrue(ConnectionManager.isConnected(info.getId()));
        ServerStore store = new ServerStore(login);
        // After a successful retry the store holds the corrected password.
        assertEquals("admin", store.findServer(info.getId()).getPassword());
        store.close();
    }

    @Test
    public void secondStepUserEntersPin() throws Exception {
        // The operator user needs a second step, so its verification screen opens instead of the
        // main screen.
        Intent next = next(tap("operator", "operator", true));
        assertEquals(SecondStepVerificationActivity.class.getName(), next.getComponent().getClassName());
        SecondStepVerificationActivity pin = Robolectric.buildActivity(SecondStepVerificationActivity.class, next).setup().get();
        ((EditText) pin.findViewById(R.id.editCodeVerification)).setText("1234");
        // The PIN is submitted through the menu item.
        shadowOf(pin).clickMenuItem(R.id.item_save_server_edit);
        // The main screen opens only after the PIN is accepted, and the connection is then marked
        // as connected.
        assertEquals(MainSpinnerActivity.class.getName(), next(pin).getComponent().getClassName());
        assertTrue(ConnectionManager.isConnected(info.getId()));
    }

    @Test
    public void stoppedServerGivesConnectionError() throws Exception {
        // The message is resolved from the tapped activity before waiting, so it can be compared
        // with each toast.
        String expected = tap("admin", "admin", false).getString(R.string.msg_no_valid_connections);
        await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }
}
