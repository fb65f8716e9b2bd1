/*
 * Exercises the alarms section, id 2 of the main screen, under Robolectric against a server
 * started through StandIn and logged in as admin. openAlarms builds the main screen and returns
 * the AlarmsFragment once its list has loaded. The other helpers either filter that list through
 * its dialog or tap a row to get the AlarmDetailsActivity intent, and the test then builds that
 * screen itself. Results are checked both in the views and through MainApplication.getAlarm. Every
 * wait goes through await, which fails the test with its label when the condition never holds.
 */
package com.velvoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.velvoza.mobile.ux.AlarmDetailsActivity;
import com.velvoza.mobile.ux.AlarmsFragment;
import com.velvoza.mobile.ux.AssignToActivity;
import com.velvoza.mobile.ux.CameraPreviewActivity;
import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.mobile.ux.MultiCameraActivity;
import com.velvoza.standin.StandInServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The alarms section: list, filter, details, state, assign, acknowledge, cameras. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    private StandInServer server;
    private MainApplication app;
    /**
     * Set by openAlarms; stateChangeReachesTheServer pauses and resumes it so the list reloads.
     */
    private ActivityController<MainSpinnerActivity> main;

    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.login(StandIn.store(server, "admin", "admin"));
        app = (MainApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ConnectionManager.setState(ConnectionManager.getCurrentServer().getId(), 0); // static: the next test logs in again
        server.stop();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Unlike a bare wait, the boolean from StandIn.await is asserted, so a timeout fails with
        // the what label.
        assertTrue(what, StandIn.await(15000, 100, done));
    }

    /** The launcher's path after login: the main screen opened on section 2, the alarm list loaded. */
    private AlarmsFragment openAlarms() throws InterruptedException {
        // Section id 2 is AlarmsFragment in MainSpinnerActivity's section table.
        Intent intent = new Intent(app, MainSpinnerActivity.class).putExtra("StartupSpinnerItemId", 2);
        main = Robolectric.buildActivity(MainSpinnerActivity.class, intent).setup();
        MainSpinnerActivity activity = main.get();
        // The fragment is in place once setup() returns, because showSection commits it with
        // commitNow.
        AlarmsFragment fragment = (AlarmsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.section_content);
        // the first load, then the reload that the my/all selector's first selection starts 300 ms later
        await("alarms listed", () -> fragment.getListView().getAdapter().getCount() > 0);
        // Moves the paused main looper's clock on by 400 ms, past the 300 ms delay, so the delayed
        // reload runs without real waiting; the second await then waits for the reloaded rows.
        ShadowLooper.idleMainLooper(Duration.ofMillis(400).toMillis(), TimeUnit.MILLISECONDS);
        await("alarms listed", () -> fragment.getListView().getAdapter().getCount() > 0);
        return fragment;
    }

    /**
     * Messages in adapter order; tests compare the list's toString, such as [a, b], against the
     * expected order.
     */
    private static List<String> messages(AlarmsFragment fragment) {
        ListView list = fragment.getListView();
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            result.add(((AlarmsFragment.AlarmItem) list.getAdapter().getItem(i)).message);
        }
        return result;
    }

    @Test
    public void listsTheServersAlarmsNewestFirst() throws Exception {
        AlarmsFragment fragment = openAlarms();
        assertEquals("[Motion detected, Vehicle in no-parking zone, Door forced open]", messages(fragment).toString());
    }

    /** Unchecks the named boxes of the filter dialog opened from the menu and presses Done. */
    private void filterOut(AlarmsFragment fragment, String... names) throws InterruptedException {
        // The filter dialog needs the alarm filter settings to be loaded first.
        await("filter settings loaded", () -> app.getAlarmFilters() != null);
        ShadowLooper.idleMainLooper(Duration.ofMillis(300).toMillis(), TimeUnit.MILLISECONDS);
        // Clicks the menu item through the fragment's activity; idling then adds the dialog
        // fragment tagged filters_dialog.
        shadowOf(fragment.getActivity()).clickMenuItem(R.id.item_view_filter);
        ShadowLooper.idleMainLooper();
        View dialog = ((DialogFragment) fragment.getParentFragmentManager().findFragmentByTag("filters_dialog")).requireView();
        for (int list : new int[] {R.id.state_list, R.id.priority_list}) {
            LinearLayout boxes = dialog.findViewById(list);
            for (int i = 0; i < boxes.getChildCount(); i++) {
                CheckBox box = (CheckBox) boxes.getChildAt(i);
                // Each state and priority box ends up checked unless its label is in names, so a
                // box that was unchecked before is checked again.
                box.setChecked(!java.util.Arrays.asList(names).contains(box.getText().toString()));
            }
        }
        dialog.findViewById(R.id.btnDone).performClick();
    }

    @Test
    public void alarmsAreListedByAServerWithNoPriorities() throws Exception {
        // Read relative to the working directory the tests run in.
        String data = new String(java.nio.file.Files.readAllBytes(new File("stubs/server/data.xml").toPath()), StandardCharsets.UTF_8);
        File noPriorities = File.createTempFile("data", ".xml");
        noPriorities.deleteOnExit();
        java.nio.file.Files.write(noPriorities.toPath(),
                data.replaceAll("(?s)(Name=\"Priorities\">)\\s*<Items>.*?</Items>", "$1").getBytes(StandardCharsets.UTF_8));
        server.stop();
        // The server started in setUp is stopped and replaced by one serving the edited file, and
        // login is done again against it.
        server = new StandInServer(0, noPriorities);
        StandIn.login(StandIn.store(server, "admin", "admin"));
        // All three alarms are still listed.
        assertEquals(3, messages(openAlarms()).size());
    }

    @Test
    public void filterLeavesOutAStateAndIsKeptWithTheServer() throws Exception {
        AlarmsFragment fragment = openAlarms();
        filterOut(fragment, "Closed");
        await("closed alarm left out", () -> messages(fragment).toString().equals("[Motion detected, Vehicle in no-parking zone]"));
        // Reads the filter saved for the current server back from ServerStore and closes the store
        // before asserting on it.
        ServerStore store = new ServerStore(app);
        ServerInfo stored = store.findServer(ConnectionManager.getCurrentServer().getId());
        store.close();
        assertEquals("33333333-0000-4000-8000-000000000111", stored.getAlarmFilter().getStatesString());
    }

    @Test
    public void filterThatMatchesNothingShowsTheEmptyText() throws Exception {
        AlarmsFragment fragment = openAlarms();
        // With New, Medium and Low unchecked no alarm matches, so the list empties.
        filterOut(fragment, "New", "Medium", "Low");
        TextView empty = fragment.requireView().findViewById(android.R.id.empty);
        // The empty view must show the swipe_to_refresh text, not merely be empty.
        await("empty list with its text", () -> fragment.getListView().getAdapter().getCount() == 0
                && empty.getText().toString().contains(app.getString(R.string.swipe_to_refresh)));
    }

    /** Taps an alarm and starts the details screen it asks for. */
    private AlarmDetailsActivity openAlarm(AlarmsFragment fragment, int row, String text) throws Exception {
        ListView list = fragment.getListView();
        // Taps the visible child at row with id 0; the started intent is taken and the details
        // screen is built from it.
        list.performItemClick(list.getChildAt(row), row, 0);
        Intent intent = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(AlarmDetailsActivity.class.getName(), intent.getComponent().getClassName());
        AlarmDetailsActivity details = Robolectric.buildActivity(AlarmDetailsActivity.class, intent).setup().get();
        TextView message = details.findViewById(R.id.alarm_msg);
        // The details count as shown once the alarm message matches the tapped row's text.
        await("details shown", () -> text.equals(message.getText().toString()));
        return details;
    }

    private AlarmDetailsActivity openFirstAlarm(AlarmsFragment fragment) throws Exception {
        return openAlarm(fragment, 0, "Motion detected");
    }

    /**
     * Id of the alarm listed first, Motion detected, looked up with app.getAlarm.
     */
    private static final String FIRST = "44444444-0000-4000-8000-000000000001";

    @Test
    public void detailsShowTheAlarm() throws Exception {
        AlarmDetailsActivity details = openFirstAlarm(openAlarms());
        assertEquals("Motion at the front entrance", ((TextView) details.findViewById(R.id.alarm_description)).getText().toString());
        assertEquals("New", ((Spinner) details.findViewById(R.id.alarm_spinnerState)).getSelectedItem());
        assertEquals("High", ((Spinner) details.findViewById(R.id.alarm_spinnerPriority)).getSelectedItem());
        ImageView snapshot = details.findViewById(R.id.alarmThumbnail);
        // A FIT_CENTER scale type on the thumbnail is taken as the sign that the snapshot is in.
        await("snapshot shown", () -> snapshot.getScaleType() == ImageView.ScaleType.FIT_CENTER);
    }

    @Test
    public void stateChangeReachesTheServer() throws Exception {
        AlarmsFragment fragment = openAlarms();
        AlarmDetailsActivity details = openFirstAlarm(fragment);
        Spinner states = details.findViewById(R.id.alarm_spinnerState);
        states.setSelection(3); // Closed
        await("state stored by the server", () -> app.getAlarm(FIRST).state == 11);
        main.pause().resume(); // back from the details screen
        await("list shows the new state", () -> fragment.getListView().getAdapter().getCount() > 0
                && "Closed".equals(((AlarmsFragment.AlarmItem) fragment.getListView().getAdapter().getItem(0)).stateText));
    }

    @Test
    public void assignPicksAUserFromTheServer() throws Exception {
        AlarmDetailsActivity details = openFirstAlarm(openAlarms());
        Spinner assignee = details.findViewById(R.id.assign_to_spinner);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP touch at (1, 1) on the assignee spinner starts AssignToActivity for a
        // result.
        assignee.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        Intent request = shadowOf(details).getNextStartedActivityForResult().intent;
        AssignToActivity assign = Robolectric.buildActivity(AssignToActivity.class, request).setup().get();
        ListView users = assign.findViewById(R.id.list_view_username);
        await("users listed", () -> users.getAdapter() != null && users.getAdapter().getCount() > 0);
        int position = -1;
        // Builds each row's view to find the user named operator; position stays -1 if no row
        // matches.
        for (int i = 0; i < users.getAdapter().getCount(); i++) {
            TextView name = users.getAdapter().getView(i, null, users).findViewById(R.id.ATA_Username);
            if (name != null && "operator".equals(name.getText().toString())) position = i;
        }
        users.performItemClick(null, position, 0);
        assertTrue(assign.isFinishing());
        // The result intent of the finished AssignToActivity is passed back to the details screen
        // by hand.
        shadowOf(details).receiveResult(request, Activity.RESULT_OK, shadowOf(assign).getResultIntent());
        await("assignee shown", () -> "operator".equals(assignee.getSelectedItem()));
        assertEquals("operator", app.getAlarm(FIRST).assignedTo);
    }

    @Test
    public void swipeAndAcknowledge() throws Exception {
        AlarmsFragment fragment = openAlarms();
        ListView list = fragment.getListView();
        View row = list.getChildAt(0);
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        // Vertical middle of the first row, in screen coordinates.
        float y = at[1] + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // DOWN at x 5, MOVE to mid-width and UP 5 pixels from the right edge within 100 ms make a
        // left-to-right swipe over that row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, list.getWidth() - 5, y, 0));
        await("acknowledge offered", () -> list.getChildAt(0).findViewById(R.id.acknowledge_button).isShown());
        list.getChildAt(0).findViewById(R.id.acknowledge_button).performClick();
        TextView state = list.getChildAt(0).findViewById(R.id.alarm_state);
        // Acknowledging turns the row's state text to In progress, and app.getAlarm then reports
        // state 4.
        await("row shows the acknowledged state", () -> "In progress".equals(state.getText().toString()));
        assertEquals(4, app.getAlarm(FIRST).state);
    }

    @Test
    public void cameraOpensAtTheAlarmTime() throws Exception {
        AlarmDetailsActivity details = openFirstAlarm(openAlarms());
        details.findViewById(R.id.playbackButton).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(CameraPreviewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("11111111-0000-4000-8000-000000000001", intent.getStringExtra("CameraId"));
        // getLongExtra defaults to 0, so a missing start time fails here unless the alarm's
        // timestamp is itself 0.
        assertEquals(app.getAlarm(FIRST).timestamp, intent.getLongExtra("CameraStartTime", 0));
        CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class, intent).setup().get();
        // Runs one second of main-looper time, so a preview that closed itself would show as
        // finishing.
        ShadowLooper.idleMainLooper(Duration.ofSeconds(1).toMillis(), TimeUnit.MILLISECONDS);
        assertTrue("preview stays open", !preview.isFinishing());
    }

    @Test
    public void severalCamerasOpenTogether() throws Exception {
        // Row 1, the vehicle alarm, has two related cameras, so playback opens MultiCameraActivity
        // instead of a single preview.
        AlarmDetailsActivity details = openAlarm(openAlarms(), 1, "Vehicle in no-parking zone");
        details.findViewById(R.id.playbackButton).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(MultiCameraActivity.class.getName(), intent.getComponent().getClassName());
        // The cameras travel inside a bundle extra, under the same RelatedCameras key as the
        // bundle.
        assertEquals(2, ((List<?>) intent.getBundleExtra("RelatedCameras").getSerializable("RelatedCameras")).size());
    }
}
