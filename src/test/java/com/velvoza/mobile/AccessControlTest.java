/*
 * Drives the main screen's access control section (section id 4) under Robolectric against a
 * server started through StandIn and logged in as admin before each test. Each test gets the
 * fragment through section(). It switches the events selector between doors, events and requests
 * with select, and taps rows with open to get the intent of the screen that row starts. It then
 * builds that screen itself and checks its views. Loads finish on other threads, so tests poll
 * with waitFor and then assert the same condition, because waitFor throws away whether the
 * condition ever came true.
 */
package com.velvoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Spinner;

import com.velvoza.mobile.ux.AccessControlFragment;
import com.velvoza.mobile.ux.AccessRequestDetailsActivity;
import com.velvoza.mobile.ux.DoorDetailsActivity;
import com.velvoza.mobile.ux.EventDetailsActivity;
import com.velvoza.mobile.ux.EventsFilterDialog;
import com.velvoza.mobile.ux.MainSpinnerActivity;
import com.velvoza.standin.StandInServer;
import com.velvoza.xpmobilesdk.communication.CameraVideoStream;
import com.velvoza.xpmobilesdk.communication.ConfigItem;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen's access control section against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccessControlTest {
    private StandInServer server;
    /**
     * The screen the helpers read; pushedAccessRequestOpensTheRequest points it at a second main
     * screen that it builds itself.
     */
    private MainSpinnerActivity activity;

    @Before
    public void setUp() throws Exception {
        // a Spinner tells its listener of a change only, as on a device (not of every setSelection)
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        server = StandIn.start();
        StandIn.login(StandIn.store(server, "admin", "admin"));
        // Section 4 is AccessControlFragment in MainSpinnerActivity's section table. If the
        // session did not support it, selectSection would fall back to position 0 and the cast in
        // section() would fail.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainSpinnerActivity.class)
                .putExtra("StartupSpinnerItemId", 4);
        // setup() runs create, start and resume, and showSection commits the fragment with
        // commitNow during onCreate, so section() finds it as soon as this returns.
        activity = Robolectric.buildActivity(MainSpinnerActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection"); // a JVM-wide switch: later test classes run without it
        server.stop();
    }

    /**
     * The boolean from StandIn.await is dropped, so a caller that needs the condition must assert
     * it again.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        StandIn.await(15000, 50, done);
    }

    /**
     * Throws ClassCastException if a section other than access control is showing.
     */
    private AccessControlFragment section() {
        return (AccessControlFragment) activity.getSupportFragmentManager().findFragmentById(R.id.section_content);
    }

    @Test
    public void doorsThenEventsAreListed() throws Exception {
        ListView list = section().getListView();
        // Mode 0 lists the doors, two of them; the count is asserted again because waitFor alone
        // never fails.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
        ((Spinner) section().requireView().findViewById(R.id.events_selector)).setSelection(1);
        // The wait also needs item 0 to have a title, not just the count to reach 3, before the
        // message of that row is read.
        waitFor(() -> list.getAdapter().getCount() == 3 && ((EventItem) list.getAdapter().getItem(0)).title != null);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Access granted", ((EventItem.TimedEventItem) list.getAdapter().getItem(0)).message);
    }

    /** Shows mode m (1 events, 2 requests) and its rows once the doors are in: a load in flight drops the next one. */
    private ListView select(int m, int rows) throws Exception {
        ListView list = section().getListView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        ((Spinner) section().requireView().findViewById(R.id.events_selector)).setSelection(m);
        // Both the row count and the type of the last row must match; for select(2, 1) that is one
        // row whose item 0 is a TimedEventItem.
        waitFor(() -> list.getAdapter().getCount() == rows && list.getAdapter().getItem(rows - 1) instanceof EventItem.TimedEventItem);
        return list;
    }

    @Test
    public void listLoadedOfflineSaysThereIsNoConnection() throws Exception {
        ListView list = section().getListView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        ConnectionManager.setState(ConnectionManager.getCurrentServer().getId(), 0); // the session has ended
        ((Spinner) section().requireView().findViewById(R.id.events_selector)).setSelection(1);
        TextView empty = section().requireView().findViewById(android.R.id.empty);
        // Text mentioning doors belongs to the doors mode, so the wait skips it and stops at the
        // message that the events load leaves.
        waitFor(() -> empty.getText().length() > 0 && !empty.getText().toString().contains("doors"));
        assertEquals("No connection to the server", empty.getText().toString());
    }

    /** Taps row i of the section's list and returns the screen it starts. */
    private Intent open(int i) throws Exception {
        ListView list = section().getListView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > i);
        // The click gets a row freshly built by the adapter rather than one on screen, with both
        // position and id set to i; the wait above makes sure the adapter holds more than i items.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // peek waits without taking the intent, and getNextStartedActivity then removes it, so a
        // second open waits for the intent from its own tap instead of getting the first one
        // again.
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /** Shows the door (request) screen, waits for the door state and taps command button i. */
    private static TextView runCommand(DoorDetailsActivity door, int i, String label) throws Exception {
        TextView state = door.findViewById(R.id.txtLiveStatus);
        waitFor(() -> state.getText().toString().startsWith("Locked"));
        assertTrue(state.getText().toString(), state.getText().toString().startsWith("Locked"));
        // Buttons are found by their position in layoutButtons; checking the label first makes a
        // change in button order fail here instead of sending a different command.
        Button button = (Button) ((LinearLayout) door.findViewById(R.id.layoutButtons)).getChildAt(i);
        assertEquals(label, button.getText().toString());
        button.performClick();
        // Returned so the caller can wait for the state that the command leads to.
        return state;
    }

    @Test
    public void doorCommandChangesTheDoorState() throws Exception {
        Intent intent = open(0);
        assertEquals(DoorDetailsActivity.class.getName(), intent.getComponent().getClassName());
        DoorDetailsActivity door = Robolectric.buildActivity(DoorDetailsActivity.class, intent).setup().get();
        assertEquals("Front door", door.getSupportActionBar().getTitle());
        // Runs the tasks posted to the main looper, which fill in the camera name and categories
        // checked next.
        ShadowLooper.idleMainLooper();
        assertEquals("Entrance", ((TextView) door.findViewById(R.id.txtCameraName)).getText().toString());
        assertEquals("Door", ((TextView) door.findViewById(R.id.txtCategories)).getText().toString());
        TextView state = runCommand(door, 0, "Unlock");
        waitFor(() -> state.getText().toString().startsWith("Unlocked"));
        assertTrue(state.getText().toString(), state.getText().toString().startsWith("Unlocked"));
    }

    /** The live streams whose frames the app is reading now. */
    private static List<Thread> streams() {
        List<Thread> running = new ArrayList<>();
        // Thread.getAllStackTraces covers every live thread in the JVM; only the CameraVideoStream
        // ones still alive are kept.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof CameraVideoStream && t.isAlive()) running.add(t);
        }
        return running;
    }

    private static boolean started(List<Thread> before) {
        // True when some stream running now was not in before: with before [A] and now [A, B] it
        // is true. Streams that only ended give false, since a smaller or empty list is contained
        // in before.
        return !before.containsAll(streams());
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<ConfigItem> cameras(Intent door) {
        return (ArrayList<ConfigItem>) door.getSerializableExtra("ITEM_CAMERAS");
    }

    @Test
    public void leftDoorScreenStopsItsVideoAndShowsItsOwnCameraOnReturn() throws Exception {
        Intent front = open(0);
        // Only the intents of door rows 0 and 1 are kept; the door screens are built by hand
        // below.
        Intent gate = open(1);
        // Streams that already run, so that only the ones this door screen starts count.
        List<Thread> before = streams();
        ActivityController<DoorDetailsActivity> door = Robolectric.buildActivity(DoorDetailsActivity.class, front).setup();
        waitFor(() -> started(before));
        List<Thread> shown = streams();
        shown.removeAll(before);
        assertFalse(shown.isEmpty());
        door.pause();
        waitFor(() -> shown.stream().noneMatch(Thread::isAlive));
        assertTrue(shown.stream().noneMatch(Thread::isAlive));
        // another door's screen, with two cameras, swiped on to its second
        ArrayList<ConfigItem> two = new ArrayList<>(cameras(gate));
        // The gate's cameras come first, so the second camera is the front door's, shown as
        // Entrance.
        two.addAll(cameras(front));
        ActivityController<DoorDetailsActivity> other = Robolectric.buildActivity(DoorDetailsActivity.class,
                new Intent(gate).putExtra("ITEM_CAMERAS", two)).setup();
        View frame = other.get().findViewById(R.id.frameLayoutVideoView);
        // A drag from x 300 to x 20 over 300 ms, right to left across the video frame.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_MOVE, 20, 100, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 20, 100, 0));
        assertEquals("Entrance", ((TextView) other.get().findViewById(R.id.txtCameraName)).getText().toString());
        // The other screen is destroyed before left is taken, so any stream counted by
        // started(left) comes from the door screen's resume.
        other.pause().stop().destroy();
        List<Thread> left = streams();
        door.resume();
        waitFor(() -> started(left));
        assertTrue(started(left));
        // Entrance is the front door's own camera, so the resumed screen is back on it.
        assertEquals("Entrance", ((TextView) door.get().findViewById(R.id.txtCameraName)).getText().toString());
        door.pause().stop().destroy();
    }

    @Test
    public void unansweredDoorStateIsAskedForAgain() throws Exception {
        // a door the server does not know: each read of its state comes back empty
        Intent door = open(0).putExtra("ITEM_ID", "55555555-0000-4000-8000-000000000999");
        // The server's count of door state reads before this screen exists, so only reads made by
        // this screen are counted.
        int reads = server.doorStateReads();
        Robolectric.buildActivity(DoorDetailsActivity.class, door).setup();
        // At least two more reads means the screen asked again after an empty answer.
        waitFor(() -> server.doorStateReads() >= reads + 2);
        assertTrue(server.doorStateReads() >= reads + 2);
    }

    @Test
    public void commandTheUserMayNotRunIsRefused() throws Exception {
        DoorDetailsActivity door = Robolectric.buildActivity(DoorDetailsActivity.class, open(1)).setup().get();
        // Door row 1, third command button, which must be labelled Lock down.
        TextView state = runCommand(door, 2, "Lock down");
        waitFor(() -> Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("not available"));
        assertEquals("Door commands of Main access control are not available.",
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(state.getText().toString().startsWith("Locked"));
    }

    @Test
    public void accessRequestShowsTheRequest() throws Exception {
        ListView list = select(2, 1);
        // only the request: the events that offer no command to answer are left out
        assertEquals("Access request", ((EventItem.TimedEventItem) list.getAdapter().getItem(0)).message);
        Intent intent = open(0);
        assertEquals(AccessRequestDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The assignment compiles because AccessRequestDetailsActivity is a DoorDetailsActivity.
        DoorDetailsActivity request = Robolectric.buildActivity(AccessRequestDetailsActivity.class, intent).setup().get();
        assertEquals("Unknown card", ((TextView) request.findViewById(R.id.txtEventMessage)).getText().toString());
    }

    @Test
    public void pushedAccessRequestOpensTheRequest() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainSpinnerActivity.class).putExtra("StartupSpinnerItemId", 4);
        // A second main screen on section 4; activity is repointed so that section(), select and
        // open read this one.
        ActivityController<MainSpinnerActivity> main = Robolectric.buildActivity(MainSpinnerActivity.class, intent).setup();
        activity = main.get();
        // Waits for the two door rows, so the section has loaded before the push arrives.
        select(0, 2);
        // the request's push, tapped while the section is shown: its id reaches the resumed section
        main.pause().newIntent(new Intent(intent).putExtra("alarmId", "66666666-0000-4000-8000-000000000002")).resume();
        // onNewIntent stores the alarmId and calls selectSection. That finds the access control
        // section already selected and calls showSection, which hands the id to the shown fragment
        // through setPendingItemId; resume then runs that fragment's onResume, which opens it.
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(AccessRequestDetailsActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void eventDetailsShowCardHolderDoorAndCamera() throws Exception {
        ListView list = select(1, 3);
        Intent intent = open(0);
        assertEquals(EventDetailsActivity.class.getName(), intent.getComponent().getClassName());
        EventDetailsActivity event = Robolectric.buildActivity(EventDetailsActivity.class, intent).setup().get();
        // Lets posted main-thread work fill in the card holder before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Anna Berg", ((TextView) event.findViewById(R.id.txtCardHolderName)).getText().toString());
        assertEquals("Staff", ((TextView) event.findViewById(R.id.txtCardHolderDescription)).getText().toString());
        assertEquals(1, ((LinearLayout) event.findViewById(R.id.cardHolderDetailsPropertiesList)).getChildCount());
        assertTrue(((ImageView) event.findViewById(R.id.imgCardHolderImage)).getDrawable() != null);
        assertEquals(View.VISIBLE, event.findViewById(R.id.btnViewDoor).getVisibility());
        event.findViewById(R.id.playbackButton).performClick();
        // Playback must start some screen; which one is not checked.
        assertTrue(Shadows.shadowOf(event).getNextStartedActivity() != null);
    }

    @Test
    public void filterLeavesOutTheEventsOfACategory() throws Exception {
        ListView list = select(1, 3);
        // Calls the fragment's menu handler directly with a RoboMenuItem instead of going through
        // the toolbar menu.
        section().onOptionsItemSelected(new RoboMenuItem(R.id.item_filter));
        // Idling lets the dialog fragment be added, so findFragmentByTag finds it.
        ShadowLooper.idleMainLooper();
        EventsFilterDialog dialog = (EventsFilterDialog) activity.getSupportFragmentManager().findFragmentByTag("filters_dialog");
        // The checkbox with view id 1, labelled Door forced, as the next line asserts.
        CheckBox doorForced = dialog.getDialog().findViewById(1);
        assertEquals("Door forced", doorForced.getText().toString());
        doorForced.setChecked(false);
        dialog.getDialog().findViewById(R.id.btnDone).performClick();
        // Three events less the Door forced one leave two, with the access request second.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Access request", ((EventItem.TimedEventItem) list.getAdapter().getItem(1)).message);
    }
}
