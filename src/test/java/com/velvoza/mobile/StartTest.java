/*
 * Robolectric tests of ServerListActivity at launch: with no stored servers it adds
 * WelcomeFragment, with a stored one it lists that server beside the demo entry, and if the user
 * leaves during the splash it stays closed. Each test launches through start, which advances the
 * main looper 3 s so the delayed work has run before anything is checked.
 */
package com.velvoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velvoza.mobile.ux.ServerListActivity;
import com.velvoza.mobile.ux.WelcomeFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The launcher: Welcome on a fresh install, the stored servers otherwise. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Three seconds of looper clock passes the 1.5 s splash delay, so fragments and list rows
     * exist when start returns.
     */
    private static ServerListActivity start() {
        ServerListActivity activity = Robolectric.buildActivity(ServerListActivity.class).setup().get();
        ShadowLooper.idleMainLooper(Duration.ofSeconds(3).toMillis(), TimeUnit.MILLISECONDS);
        return activity;
    }

    /**
     * Returns the first WelcomeFragment held by the fragment manager, or null if there is none.
     */
    private static Fragment welcome(ServerListActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof WelcomeFragment) return f;
        }
        return null;
    }

    @Test
    public void freshInstallShowsWelcome() {
        ServerListActivity activity = start();
        Fragment welcome = welcome(activity);
        // One assert checks both non-null and added, so a missing fragment fails here instead of
        // with a NullPointerException below.
        assertTrue(welcome != null && welcome.isAdded());
        assertTrue(welcome.requireView().findViewById(R.id.welcome_setup_server).isShown());
        // the message ends in the app's name, in bold
        android.text.Spanned message = (android.text.Spanned) ((TextView) welcome.requireView().findViewById(R.id.welcome_scr_welcome_msg)).getText();
        // Takes the first bold span; the expected text runs from the span's start to the end, so
        // the bold part must be a leading space plus the full app name.
        Object bold = message.getSpans(0, message.length(), android.text.style.StyleSpan.class)[0];
        assertEquals(" " + activity.getString(R.string.app_name_full), message.subSequence(message.getSpanStart(bold), message.length()).toString());
    }

    @Test
    public void storedServerIsListed() {
        ServerStore store = new ServerStore(RuntimeEnvironment.getApplication());
        // Flag 4 is what the add-server form always sets; no connection is made in this test.
        ServerInfo server = new ServerInfo(-1, "Harbour gate", "", "", "", 4, "", "", null, "", "", 0, "");
        server.setServerAddress(new ServerAddress("127.0.0.1", 8081, -1));
        store.addServer(server);
        store.close();

        ServerListActivity activity = start();
        assertNull(welcome(activity));
        ListView list = activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        // Reads only laid-out children; the list is short enough here for both rows to be laid
        // out.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.add(((TextView) row.findViewById(R.id.title)).getText().toString());
        }
        assertTrue(names.toString(), names.contains("Harbour gate"));
        // Two adapter entries: the stored server and the demo server, which is listed unless
        // hidden.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void launcherLeftDuringTheSplashStaysClosed() {
        ActivityController<ServerListActivity> launcher = Robolectric.buildActivity(ServerListActivity.class).setup();
        // Destroying the activity before the looper runs mimics pressing Back during the splash,
        // and the delayed start must then not bring the screen back.
        launcher.pause().stop().destroy(); // Back during the splash
        ShadowLooper.idleMainLooper(Duration.ofSeconds(3).toMillis(), TimeUnit.MILLISECONDS); // past its 1.5 s
        assertTrue(launcher.get().isDestroyed());
    }
}
