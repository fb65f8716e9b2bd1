/*
 * Shared helpers that put a Robolectric test in front of a running StandInServer and walk the
 * app's own paths to reach it. Calls go in order: start, then store, then login, and fullScreen
 * after that for live video. start clears JVM-static listeners and singletons left over from
 * earlier tests and re-inits ConnectionManager; store writes a server entry for the server's port;
 * login connects and waits; fullScreen taps from the main list through to a FullScreenActivity.
 * All waiting goes through await, which pumps the main looper while the server's threads run in
 * real time.
 */
package com.velvoza.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvoza.mobile.ux.CanvasSpinnerActivity;
import com.velvoza.mobile.ux.FullScreenActivity;
import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.standin.StandInServer;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Test support: the stand-in video server on a free port of 127.0.0.1, and the app's way to reach it. */
public final class StandIn {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private StandIn() {
    }

    /** On the port -Dstandin.port names (the demo server's is 8081), else on a free one. */
    public static StandInServer start() throws Exception {
        // JVM statics outlive an earlier test's application: its screens' handlers and banner manager go
        clear(ConnectionManager.class, "listeners");
        clear(com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver.class, "listeners");
        // Both static fields of ConnectionBannerManager are set to null, so the next screen builds
        // a new banner for this test's application.
        for (String name : new String[] {"instance", "progressDialog"}) {
            java.lang.reflect.Field banner = com.velvoza.mobile.ux.ConnectionBannerManager.class.getDeclaredField(name);
            banner.setAccessible(true);
            banner.set(null, null);
        }
        // an earlier test's stopped server broke its streams: that connection is gone
        com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver.setConnected();
        // Binds ConnectionManager to this test's application before any connection is made.
        ConnectionManager.init((MainApplication) RuntimeEnvironment.getApplication());
        // Integer.getInteger falls back to 0 when standin.port is unset, and port 0 lets the OS
        // choose a free port; the data file path is relative to the working directory.
        return new StandInServer(Integer.getInteger("standin.port", 0), new File("stubs/server/data.xml"));
    }

    /**
     * Empties a static field that holds a Map or a Collection; any other type throws
     * ClassCastException, and a missing field throws NoSuchFieldException.
     */
    private static void clear(Class<?> owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        Object value = field.get(null);
        if (value instanceof java.util.Map) ((java.util.Map<?, ?>) value).clear(); else ((java.util.Collection<?>) value).clear();
    }

    /** Stores a server entry for the stand-in, as a user adds one (the form always sets flag 4), with these credentials (none: null). */
    public static ServerInfo store(StandInServer server, String user, String password) {
        // The flags value is 5 when a user name is given and 4 when it is null.
        ServerInfo info = new ServerInfo(-1, "Stand-in", "", user, password, (user != null ? 1 : 0) | 4, "", "", null, "", "", 0, "");
        // Uses the port the server actually bound, so a port chosen by the OS still works.
        info.setServerAddress(new ServerAddress("127.0.0.1", server.getPort(), -1));
        ServerStore store = new ServerStore(RuntimeEnvironment.getApplication());
        store.addServer(info);
        store.close();
        return info;
    }

    /** Connects through ConnectionManager, as a tap on the server list does, and waits for the login. */
    public static void login(ServerInfo info) throws InterruptedException {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // Init runs again so login also works in a test that did not go through start.
        ConnectionManager.init(app);
        ConnectionManager.setState(info.getId(), 0); // statics outlive an earlier test's application
        ConnectionManager.connect(app, info);
        // Waits up to 20 s and fails with this message if the connection never reports connected.
        assertTrue("logged in to the stand-in", await(20000, 50, () -> ConnectionManager.isConnected(info.getId())));
    }

    /**
     * Live full screen as a user reaches it after login: the main screen's views list, a tap on the
     * view, then in its grid a tap on cell i (a one-camera view opens full screen at once).
     */
    public static ActivityController<FullScreenActivity> fullScreen(String view, int cell) throws InterruptedException {
        // Startup spinner item 0 opens the main screen on its views list.
        ActivityController<? extends Activity> from = Robolectric.buildActivity(MainSpinnerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainSpinnerActivity.class).putExtra("StartupSpinnerItemId", 0)).setup();
        ListView list = from.get().findViewById(android.R.id.list);
        // An array lets the lambda store the index it finds; -1 means not found yet, and if two
        // titles match, the last one wins.
        int[] row = {-1};
        assertTrue(view + " listed", await(15000, 50, () -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // Asks the adapter for new row views instead of laid-out children, so rows off
                // screen are found too.
                TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
                if (title != null && view.equals(title.getText().toString())) row[0] = i;
            }
            return row[0] >= 0;
        }));
        list.performItemClick(list.getAdapter().getView(row[0], null, list), row[0], row[0]);
        Intent next = started(from.get());
        // A view with several cameras starts the grid screen; otherwise the started screen is
        // already the full-screen one.
        if (CanvasSpinnerActivity.class.getName().equals(next.getComponent().getClassName())) {
            from.pause().stop();
            from = Robolectric.buildActivity(CanvasSpinnerActivity.class, next).setup();
            GridView cells = from.get().findViewById(R.id.gridview);
            // Waits until the grid has laid out more than cell children, so getChildAt(cell) is
            // valid.
            assertTrue("grid shown", await(15000, 50, () -> cells.getChildCount() > cell));
            cells.performItemClick(cells.getChildAt(cell), cell, cell);
            next = started(from.get());
        }
        // Drains the starts the shadow recorded as for-result entries, so no stale entries remain
        // on this activity.
        while (shadowOf(from.get()).getNextStartedActivityForResult() != null) { } // the same starts, as for a result
        from.pause().stop();
        // The full-screen activity is built from the last started intent, after the previous
        // screen has stopped.
        return Robolectric.buildActivity(FullScreenActivity.class, next).setup();
    }

    /**
     * Waits up to 15 s for a start to be recorded, then takes it off the queue.
     */
    private static Intent started(Activity activity) throws InterruptedException {
        assertTrue("a screen was started", await(15000, 50, () -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Runs the main looper, step ms of its clock at a time, until done or timeout ms of real time have
     * passed (threads answer in real time); returns done's last answer.
     */
    public static boolean await(long timeout, long step, BooleanSupplier done) throws InterruptedException {
        // The deadline is in wall time because the looper clock is simulated, and only real time
        // bounds threads that answer over sockets.
        long end = System.currentTimeMillis() + timeout;
        boolean ok;
        // Each round checks done, then advances the looper by step ms and sleeps 50 ms so
        // background threads can progress; a 15000 ms timeout allows at most about 300 rounds.
        while (!(ok = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // One last check after the deadline, so a result that arrived during the final sleep still
        // counts.
        return ok || done.getAsBoolean();
    }
}
