/*
 * Drives the playback screen under Robolectric against a StandInServer that setUp starts and logs
 * into for each test, and checks that the controls, the date slider, the menus and the audio popup
 * move the recorded time or reach the server. Each test opens PlaybackActivity either with the
 * extras open() builds or through FullScreenActivity's playback button, and keeps the controller
 * and activity in fields that click, moved and tearDown share. Frames arrive on background
 * threads, so the helpers alternate real sleeps with main looper drains, and assertions poll
 * through waitFor instead of checking once.
 */
package com.velvoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvoza.mobile.AudioPlayer.AudioIcon;
import com.velvoza.mobile.AudioPlayer.PlaybackAudioIcon;
import com.velvoza.mobile.ux.CameraPreviewActivity;
import com.velvoza.mobile.ux.FullScreenActivity;
import com.velvoza.mobile.ux.PlaybackActivity;
import com.velvoza.mobile.ux.RecentHistoryDialog;
import com.velvoza.standin.StandInServer;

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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Playback: from the playback screen's controls and menu to the stand-in's recordings and back. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Sent as the CameraId extra by open() and by the camera preview test, and expected back in
     * the intent that the full-screen path builds for cell 0.
     */
    private static final String ENTRANCE = "11111111-0000-4000-8000-000000000001";
    private StandInServer server;
    /**
     * Set by open() or openFromFullScreen(). It stays null in the preview test, which builds its
     * own activity, so tearDown checks it before pausing.
     */
    private ActivityController<PlaybackActivity> controller;
    private PlaybackActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, with its admin/admin entry stored and logged in before any
        // screen opens.
        server = StandIn.start();
        StandIn.login(StandIn.store(server, "admin", "admin"));
    }

    @After
    public void tearDown() throws InterruptedException {
        if (controller != null) controller.pause(); // leaving stops its audio and the audio's 5 s timeout
        server.stop();
        // what the closed streams report (an audio error's toast) runs in this test, not on the next one's looper
        for (int i = 0; i < 10; i++) {
            // Ten rounds of a 50 ms sleep and a looper drain give background threads about half a
            // second to post their callbacks.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls done in 50 ms steps for up to 10000 ms and fails the test if it never turns true.
        assertTrue(StandIn.await(10000, 50, done));
    }

    private static void idle(long ms) throws InterruptedException {
        // Spends real wall time rather than only looper time, because stream threads need real
        // time to deliver frames.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            // Each slice runs the main looper tasks due within 50 ms and then sleeps, so idle(300)
            // runs about six slices. With ms of 0 the loop does nothing.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /** As FullScreenActivity's playback menu starts it; waits for the first recorded frame. */
    private PlaybackActivity open() throws InterruptedException {
        // One camera at index 0, 640x360, start time 0, with the same extra keys that the
        // full-screen path sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class)
                .putExtra("CameraName", "Entrance").putExtra("CameraId", ENTRANCE).putExtra("CameraWidth", 640)
                .putExtra("CameraHeight", 360).putExtra("CameraCount", 1).putExtra("CameraCurrent", 0)
                .putExtra("CameraStartTime", 0L);
        controller = Robolectric.buildActivity(PlaybackActivity.class, intent).setup();
        activity = controller.get();
        // Returns only after a frame has set a positive time, so the tests that measure movement
        // start from a recorded frame.
        waitFor(() -> activity.getCurrentTime() > 0);
        return activity;
    }

    /** As a user reaches it: the Lobby view's grid, cell i full screen, its playback button. */
    private PlaybackActivity openFromFullScreen(int cell) throws InterruptedException {
        // Opens the grid of the "Lobby" view with the given cell in full screen.
        ActivityController<FullScreenActivity> fullScreen = StandIn.fullScreen("Lobby", cell);
        View playback = fullScreen.get().findViewById(R.id.item_playback);
        // The click is repeated on every poll until an activity-for-result is recorded, so a click
        // that starts nothing yet is simply retried.
        waitFor(() -> {
            playback.performClick();
            return shadowOf(fullScreen.get()).peekNextStartedActivityForResult() != null;
        });
        // peek only looked at the intent; getNext consumes it and takes its recorded intent.
        Intent started = shadowOf(fullScreen.get()).getNextStartedActivityForResult().intent;
        assertEquals(PlaybackActivity.class.getName(), started.getComponent().getClassName());
        // Moved through pause and stop, as the system would do when the new screen covers it.
        fullScreen.pause().stop();
        // Stored in the shared fields so that tearDown pauses it too. Unlike open(), this does not
        // wait for a first frame.
        controller = Robolectric.buildActivity(PlaybackActivity.class, started).setup();
        activity = controller.get();
        return activity;
    }

    private void click(int id) {
        // Looks the view up on the activity field, so one of the open methods must have run first.
        activity.findViewById(id).performClick();
    }

    /** Frame times while the stream runs for ms. */
    private long moved(long ms) throws InterruptedException {
        idle(300);
        long before = activity.getCurrentTime();
        idle(ms);
        // The change is signed, so it is negative when playing backward. The idle(300) before the
        // baseline lets a change started by the preceding click settle first. At normal forward
        // speed, 1500 ms should give about 1500.
        return activity.getCurrentTime() - before;
    }

    @Test
    public void playForwardMovesTheRecordedTimeOn() throws Exception {
        open();
        // Read before playing, so the last assertion shows that the label follows the time.
        String shown = ((TextView) activity.findViewById(R.id.playBack_Time)).getText().toString();
        click(R.id.button_playForward);
        long d = moved(1500);
        // The 800..2500 window around 1500 ms of wall time leaves room for looper and sleep
        // jitter.
        assertTrue("moved " + d, d > 800 && d < 2500);
        assertTrue(!shown.equals(((TextView) activity.findViewById(R.id.playBack_Time)).getText().toString()));
    }

    @Test
    public void playBackwardMovesTheRecordedTimeBack() throws Exception {
        open();
        click(R.id.button_playBackward);
        long d = moved(1500);
        assertTrue("moved " + d, d < -800 && d > -2500);
    }

    @Test
    public void pauseHoldsTheFrame() throws Exception {
        open();
        click(R.id.button_playForward);
        idle(500);
        // A second click on the same button pauses, and a move of exactly 0 shows that the frame
        // time is frozen.
        click(R.id.button_playForward);
        assertEquals(0, moved(1000));
    }

    @Test
    public void frameStepsWhilePaused() throws Exception {
        open();
        long t = activity.getCurrentTime();
        click(R.id.button_seekBackward);
        waitFor(() -> activity.getCurrentTime() < t);
        long back = activity.getCurrentTime();
        click(R.id.button_seekForward);
        waitFor(() -> activity.getCurrentTime() > back);
        // One step back and one step forward must land on exactly the starting frame time.
        assertEquals(t, activity.getCurrentTime());
    }

    @Test
    public void speedSixteenPlaysSixteenTimesFaster() throws Exception {
        open();
        click(R.id.button_playSpeed);
        // Item 6 of the speed list is the one this test expects to be sixteen times. At that
        // speed, 1000 ms would move about 16000, so the check for more than 10000 leaves slack.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
        click(R.id.button_playForward);
        long d = moved(1000);
        assertTrue("moved " + d, d > 10000);
    }

    /** The DateSlider's rows are day, hour, minute, each "-" label "+"; then Cancel and OK. */
    private void pickInSlider(int row, int steps) {
        // The click on this layout opens the slider dialog. Its content's first child holds the
        // rows, the last row holds Cancel and OK, and child 0 of each row is "-".
        click(R.id.linearLayout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // Each press of "-" moves that row's unit back by one. For example, pickInSlider(2, 1)
        // moves the minute back once, so the seek target is 60000 ms earlier.
        for (int i = 0; i < steps; i++) {
            ((ViewGroup) rows.getChildAt(row)).getChildAt(0).performClick();
        }
        ((ViewGroup) rows.getChildAt(rows.getChildCount() - 1)).getChildAt(1).performClick();
    }

    @Test
    public void dateSliderSeeksToThePickedTime() throws Exception {
        open();
        long t = activity.getCurrentTime();
        pickInSlider(2, 1);
        // The check is for exact equality, so the seek must land exactly one minute earlier, not
        // on some nearby frame.
        waitFor(() -> activity.getCurrentTime() == t - 60000);
    }

    @Test
    public void aTimeWithoutRecordingsSaysSo() throws Exception {
        open();
        // One hour back is expected to fall outside any recording, so the error text must become
        // visible with the no-recordings string.
        pickInSlider(1, 1);
        TextView error = activity.findViewById(R.id.fs_item_text);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.dlgPlayback_NoRecordings), error.getText().toString());
    }

    @Test
    public void recentHistoryListsRecordingsByDayAndJumpsToOne() throws Exception {
        open();
        // The menu item is dispatched directly, without inflating a menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_recent_history));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        RecentHistoryDialog history = Robolectric.buildActivity(RecentHistoryDialog.class, started).setup().get();
        ListView list = history.findViewById(android.R.id.list);
        // Waits until more than 20 rows have loaded before it inspects them.
        waitFor(() -> list.getAdapter().getCount() > 20);
        int rows = list.getAdapter().getCount();
        // grouped by day: today's recordings come first under their title
        assertEquals(RecentHistoryDialog.RowType.TITLE_TODAY, ((RecentHistoryDialog.RecordHistoryItem) list.getAdapter().getItem(0)).getType());
        // "load more" is the last row
        list.performItemClick(null, rows - 1, rows - 1);
        // A click on the last row must add rows, and the wait ends only when the count has grown
        // past its earlier value.
        waitFor(() -> list.getAdapter().getCount() > rows);
        // Row 1 is the first recording under today's title. Its start time is kept before the
        // click finishes the dialog.
        RecentHistoryDialog.RecordHistoryItem item = (RecentHistoryDialog.RecordHistoryItem) list.getAdapter().getItem(1);
        list.performItemClick(null, 1, 1);
        Intent result = shadowOf(history).getResultIntent();
        // Hands the dialog's result to the playback activity for the request it started, as the
        // system would.
        shadowOf(activity).receiveResult(started, shadowOf(history).getResultCode(), result);
        // The selected recording's start becomes the exact current time.
        waitFor(() -> activity.getCurrentTime() == item.getStartMillis());
    }

    @Test
    public void pipTogglesTheLiveView() throws Exception {
        open();
        View pip = activity.findViewById(R.id.playback_liveView);
        // The picture-in-picture live view starts out visible.
        assertEquals(View.VISIBLE, pip.getVisibility());
        // the camera's live picture arrives in it
        android.widget.ImageView live = activity.findViewById(R.id.playback_liveview_image);
        waitFor(() -> live.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        // The toggle must hide it. The idle gives the change time to run on the looper.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_playback_toggle_pip));
        idle(300);
        assertEquals(View.GONE, pip.getVisibility());
    }

    @Test
    public void screenshotIsSaved() throws Exception {
        open();
        // The permission is granted first, so the screenshot path can write. The toast text then
        // names a .jpg file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.button_screenShot);
        idle(200);
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().toString().endsWith(".jpg"));
    }

    @Test
    public void exportOpensCreateInvestigation() throws Exception {
        open();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_export));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.velvoza.mobile.ux.CreateInvestigationActivity", started.getComponent().getClassName());
        // The export intent carries the current time, and a missing extra would read as 0, which
        // never matches because open() waited for a positive time.
        assertEquals(activity.getCurrentTime(), started.getLongExtra("ExportSeekTime", 0));
    }

    @Test
    public void cameraPreviewPlaysFromTheEventTime() throws Exception {
        // as CameraLauncher opens an alarm's or event's camera: five minutes ago, inside a recording
        long event = System.currentTimeMillis() - 300000;
        // The preview activity is opened with the event time and live picture-in-picture turned
        // on, under ACTION_VIEW.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraPreviewActivity.class)
                .putExtra("CameraName", "Entrance").putExtra("CameraId", ENTRANCE).putExtra("CameraStartTime", event)
                .putExtra("CameraShowLivePiP", true).setAction(Intent.ACTION_VIEW);
        CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class, intent).setup().get();
        // Gives it 1.5 s to load before play is pressed.
        idle(1500);
        preview.findViewById(R.id.button_playForward).performClick();
        waitFor(() -> preview.getCurrentTime() > event);
        // Playing starts from the event time: after it, but within 5000 ms of it.
        assertTrue(preview.getCurrentTime() < event + 5000);
    }

    @Test
    public void audioSourcePopupTurnsTheMicrophoneOn() throws Exception {
        openFromFullScreen(1); // Warehouse: a microphone and a speaker
        PlaybackAudioIcon icon = activity.findViewById(R.id.item_sound);
        click(R.id.button_playForward);
        // The icon must reach ENABLED_STATE before it is clicked, so that the popup offers
        // sources.
        waitFor(() -> icon.getIconState() == AudioIcon.IconState.ENABLED_STATE);
        icon.performClick();
        RecyclerView sources = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.sources_recycler_view);
        // Lets the RecyclerView lay out its rows before they are searched.
        idle(200);
        View microphone = null;
        // Keeps the row whose text is the microphone string. If no row matches, microphone stays
        // null and the click below fails the test.
        for (int i = 0; i < sources.getChildCount(); i++) {
            TextView text = sources.getChildAt(i).findViewById(R.id.source_item_text);
            if (text.getText().toString().equals(activity.getString(R.string.audio_source_microphone))) {
                microphone = sources.getChildAt(i);
            }
        }
        microphone.performClick();
        // Waits until the server lists this audio source id among those it has served.
        waitFor(() -> server.audioServed().contains("77777777-0000-4000-8000-000000000001"));
    }

    @Test
    public void fullScreenPlaybackMenuOpensPlayback() throws Exception {
        openFromFullScreen(0);
        // Cell 0 of the Lobby grid must hand playback the ENTRANCE camera.
        assertEquals(ENTRANCE, activity.getIntent().getStringExtra("CameraId"));
        waitFor(() -> activity.getCurrentTime() > 0); // its first recorded frame
    }
}
