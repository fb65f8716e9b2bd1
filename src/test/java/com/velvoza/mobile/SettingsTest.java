/*
 * Robolectric tests that open SettingsActivity, either from ServerListActivity's menu or directly
 * through an Intent whose "Preference" extra names the page, then find a row by its title. Each
 * test acts on that row's switch, dialog or slider and checks the value written to
 * SharedPreferences or its effect on another screen. The helpers chain: settings builds the
 * screen, setting turns a title resource into a string for row, and row lays out the list so its
 * children exist before it searches them. Tests that need a logged-in connection start a
 * StandInServer through StandIn, and the @After hook stops it.
 */
package com.velvoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.velvoza.mobile.services.SwipedFromRecentService;
import com.velvoza.mobile.ux.ServerListActivity;
import com.velvoza.mobile.ux.activities.AboutActivity;
import com.velvoza.mobile.ux.activities.SettingsActivity;
import com.velvoza.standin.StandInServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Settings from the launcher: each kind of row stores its value and the app reads it; about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set only by tests that log in, so it stays null for the rest and stop must check for null
     * before stopping it.
     */
    private StandInServer server;

    @After
    public void stop() {
        if (server != null) server.stop();
    }

    /**
     * Robolectric creates a fresh application for each test, so preferences and started intents
     * never carry over from an earlier test.
     */
    private static MainApplication app() {
        return (MainApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Opens the preferences file the app itself writes, so the assertions read exactly what the
     * settings screen stored.
     */
    private static SharedPreferences prefs(String file) {
        return app().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * Runs the activity through create, start and resume, and the "Preference" extra selects the
     * page shown, such as "Main" or "VideoPush".
     */
    private static SettingsActivity settings(String page) {
        Intent intent = new Intent(app(), SettingsActivity.class).putExtra("Preference", page);
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** The row of {@code list} (its title view {@code titleId}) titled {@code title}. */
    private static View row(Activity activity, int listId, int titleId, String title) {
        // A ListView creates child views only during layout, so it is measured unspecified and
        // laid out 10000 pixels tall before its children are read.
        ListView list = activity.findViewById(listId);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        // The title must match exactly, and the first matching row wins; null means no laid-out
        // row carries that title.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(titleId);
            if (text != null && title.equals(text.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Resolves the title resource in the activity's own resources and searches the settings list's
     * title views for it.
     */
    private static View setting(Activity activity, int titleRes) {
        return row(activity, R.id.settings_list, R.id.settings_title, activity.getString(titleRes));
    }

    @Test
    public void openFromServerListAndHideTheDemoServer() {
        // A user-stored server, so the list still has a row of its own once the demo entry is
        // hidden.
        ServerInfo other = new ServerInfo(-1, "Harbour gate", "", "", "", 4, "", "", null, "", "", 0, "");
        other.setServerAddress(new ServerAddress("127.0.0.1", 8081, -1));
        ServerStore store = new ServerStore(app());
        store.addServer(other);
        store.close();
        // The controller is kept so the list can be paused and resumed later, and the test relies
        // on that resume to see the demo row gone.
        ActivityController<ServerListActivity> controller = Robolectric.buildActivity(ServerListActivity.class).setup();
        ServerListActivity list = controller.get();
        // Advances the looper clock by 3 s so the launcher's delayed startup has run and the rows
        // exist before searching.
        ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
        String demo = list.getString(R.string.demo_server_name);
        assertNotNull(row(list, android.R.id.list, R.id.title, demo));

        // The menu click only records the started intent in the shadow; the settings screen is
        // then built from that very intent, so it gets the extras the list sent.
        shadowOf(list).clickMenuItem(R.id.item_settings_page);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Each section heading must be present on the page that the list opens.
        for (int group : new int[] { R.string.general_setting_title, R.string.video_quality_setting_title,
                R.string.controls_setting_title, R.string.help_about_title }) {
            assertNotNull(setting(settings, group));
        }

        // Toggling the switch must write HideDemoServer as true at once, without leaving the
        // screen.
        setting(settings, R.string.hide_demoserver_title).findViewById(R.id.settings_toggle_button).performClick();
        assertTrue(prefs("XProtectMobile_Preferences").getBoolean("HideDemoServer", false));
        settings.finish();
        // Pause followed by resume mirrors returning from settings; the list must then hide the
        // demo row and keep the stored one.
        controller.pause().resume();
        assertNull(row(list, android.R.id.list, R.id.title, demo));
        assertNotNull(row(list, android.R.id.list, R.id.title, "Harbour gate"));
    }

    @Test
    public void frameRateGoesToTheNextStream() throws Exception {
        // A logged-in connection is needed, because the chosen rate must reach the server when the
        // next stream is requested.
        server = StandIn.start();
        StandIn.login(StandIn.store(server, "admin", "admin"));
        SettingsActivity settings = settings("Main");
        setting(settings, R.string.fps_pref_title).performClick();
        // Picks the dialog's fifth choice (index 4), which the assertion below expects to be
        // stored as "15 frames".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        assertEquals("15 frames", prefs("XProtectMobile_Preferences").getString("FPS", null));

        // The view is opened after the choice is made, so its new stream is the one that must
        // carry the rate.
        StandIn.fullScreen("Outside", 0); // Parking
        // Polls for up to 15 s of real time, advancing the looper 50 ms per step, until the server
        // reports that camera's stream at exactly 15 fps.
        assertTrue(StandIn.await(15000, 50, () -> server.streamFps("11111111-0000-4000-8000-000000000002") == 15f));
    }

    @Test
    public void videoPushQualitySlider() {
        // The VideoPush page stores its values in a preferences file separate from the main one.
        SettingsActivity settings = settings("VideoPush");
        View quality = setting(settings, R.string.videopush_settings_quality);
        Switch auto = quality.findViewById(R.id.settings_toggle_button);
        SeekBar seekbar = quality.findViewById(R.id.seekbar_intervals);
        // With fresh defaults, automatic quality is on and the slider is disabled.
        assertTrue(auto.isChecked());
        assertFalse(seekbar.isEnabled());

        // Turning automatic off must store the slider's current position, Low; setProgress(2) then
        // stores High, so every change is written immediately.
        auto.performClick();
        assertEquals("Low", prefs("VideoPushPref_").getString("JPEGQuality", null));
        seekbar.setProgress(2);
        assertEquals("High", prefs("VideoPushPref_").getString("JPEGQuality", null));
    }

    @Test
    public void usageDataCountsOnlyOneAsOn() {
        // Seeds mode 2 before the screen opens, so the switch reads that value when it is created.
        prefs("XProtectMobile_Preferences").edit().putInt("AnalyticsMode", 2).commit();
        SettingsActivity settings = settings("Main");
        Switch usage = setting(settings, R.string.provide_usage_data).findViewById(R.id.settings_toggle_button);
        // Only mode 1 shows as on, so a stored 2 reads as off, and switching it on writes 1.
        assertFalse(usage.isChecked());
        usage.performClick();
        assertEquals(1, prefs("XProtectMobile_Preferences").getInt("AnalyticsMode", 0));
    }

    @Test
    public void versionOpensAbout() {
        SettingsActivity settings = settings("Main");
        View version = setting(settings, R.string.client_version);
        // The expected description is the version format string filled with the app_version
        // resource.
        String text = settings.getString(R.string.label_version_text, settings.getString(R.string.app_version));
        assertEquals(text, ((TextView) version.findViewById(R.id.settings_description)).getText().toString());

        // Clicking the version row must start AboutActivity, and the first child of that screen's
        // content must contain the same text.
        version.performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        View content = about.findViewById(android.R.id.content);
        assertTrue(((TextView) ((android.view.ViewGroup) content).getChildAt(0)).getText().toString().contains(text));
    }

    @Test
    public void swipedAwayWhileLoggedInRestartsTheApp() throws Exception {
        // Launching the list must start SwipedFromRecentService; its intent is kept so the service
        // can be built after login.
        Robolectric.buildActivity(ServerListActivity.class).setup();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(SwipedFromRecentService.class.getName(), started.getComponent().getClassName());
        server = StandIn.start();
        StandIn.login(StandIn.store(server, "admin", "admin"));
        // Drains every activity start queued so far, so the next start read can only come from
        // onTaskRemoved.
        while (shadowOf(app()).getNextStartedActivity() != null) { }

        // Calls the swipe-away callback directly on a created service while a session is live; the
        // app must respond by starting ServerListActivity again.
        Robolectric.buildService(SwipedFromRecentService.class, started).create().get()
                .onTaskRemoved(new Intent(Intent.ACTION_MAIN));
        Intent restart = shadowOf(app()).getNextStartedActivity();
        assertEquals(ServerListActivity.class.getName(), restart.getComponent().getClassName());
    }
}
