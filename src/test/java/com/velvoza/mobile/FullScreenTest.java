package com.velvoza.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.graphics.drawable.BitmapDrawable;

import com.velvoza.mobile.AudioPlayer.AudioIcon;
import com.velvoza.mobile.PushToTalk.PushToTalkIcon;
import com.velvoza.mobile.ux.FullScreenActivity;
import com.velvoza.mobile.ux.OutputEventRow;
import com.velvoza.mobile.ux.OutputsActivity;
import com.velvoza.mobile.video.CustomImageView;
import com.velvoza.standin.StandInServer;

import java.io.File;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Full-screen live video, opened from the views list (a one-camera view) or a tap on a grid cell. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullScreenTest {
    /**
     * Created anew in setUp for every test and stopped in tearDown, so no state carries over
     * between tests.
     */
    private StandInServer server;
    /**
     * Set only by open; tearDown uses it to run the activity's lifecycle to its end.
     */
    private ActivityController<FullScreenActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The stored credentials are used to log in before any activity exists, so the full screen
        // opens on a connected session.
        server = StandIn.start();
        StandIn.login(StandIn.store(server, "admin", "admin"));
    }

    @After
    public void tearDown() {
        // Null when a test fails before open assigns it; the server is still stopped below.
        if (controller != null) {
            // Follows Android's own shutdown order, pause then stop then destroy, so the activity
            // releases its streams before the server goes away.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** The view's camera at grid cell position, tapped from the views list. */
    private FullScreenActivity open(String view, int position) throws InterruptedException {
        // Kept in the field rather than a local so tearDown can reach it even when an assertion
        // fails.
        controller = StandIn.fullScreen(view, position);
        return controller.get();
    }

    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // Returns the helper's boolean instead of asserting, so each call site wraps it in
        // assertTrue and fails at the step that timed out.
        return StandIn.await(15000, 50, condition);
    }

    /** The picture's pixel, once a frame is shown (real decoding in Robolectric's native graphics). */
    private static int pixel(CustomImageView video, int x, int y) {
        // The cast fails while the view still holds another drawable, so callers first wait for a
        // BitmapDrawable.
        return ((BitmapDrawable) video.getDrawable()).getBitmap().getPixel(x, y);
    }

    private static boolean yellow(int c) {
        // A pixel counts as yellow when red and green both exceed 180 and blue stays under 100;
        // for example (255, 240, 30) passes, and white (255, 255, 255) fails on blue.
        return Color.red(c) > 180 && Color.green(c) > 180 && Color.blue(c) < 100;
    }

    /** A touch on the picture with one or two fingers at (x, 200). */
    private static void touch(View view, int action, float... xs) {
        // One PointerProperties and one PointerCoords per finger; their lengths must equal the
        // pointer count passed to obtain.
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow the finger index, so the second finger always has id 1, matching
            // the index shifted into the POINTER_DOWN and POINTER_UP actions.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            // All fingers share y = 200, so every gesture here moves only horizontally.
            coords[i].y = 200;
        }
        // Each event has downTime 0 and eventTime 50, unit precision and zeroed meta, button,
        // device, edge, source and flag values.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static float[] matrix(CustomImageView video) {
        float[] values = new float[9];
        // getValues fills the 3×3 matrix row by row, so MSCALE_X holds the horizontal scale and
        // MTRANS_X the horizontal offset.
        video.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void pinchAndDragZoomPicture() throws Exception {
        FullScreenActivity activity = open("Lobby", 0);
        CustomImageView video = activity.findViewById(R.id.imageView1);
        // a frame of the stream (Entrance is 640 wide), not the grid cell's picture shown before it
        assertTrue(await(() -> video.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) video.getDrawable()).getBitmap().getWidth() == 640));
        // The scale that fits the frame into the view, read before any touch; the zoom check
        // compares against it.
        float fit = matrix(video)[Matrix.MSCALE_X];
        touch(video, MotionEvent.ACTION_DOWN, 140);
        // Second finger goes down at 140 and 180, 40 px apart.
        touch(video, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 180);
        // The fingers spread to 100 and 220, 120 px apart, three times their starting distance, so
        // the scale should rise well past double.
        touch(video, MotionEvent.ACTION_MOVE, 100, 220);
        touch(video, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 220);
        touch(video, MotionEvent.ACTION_UP, 100);
        float[] zoomed = matrix(video);
        // Checking "more than twice" leaves room for scaling that does not follow the spread
        // exactly.
        assertTrue(zoomed[Matrix.MSCALE_X] > 2 * fit);
        // A one-finger drag of 60 px to the right, from 100 to 160, on the zoomed picture.
        touch(video, MotionEvent.ACTION_DOWN, 100);
        touch(video, MotionEvent.ACTION_MOVE, 160);
        touch(video, MotionEvent.ACTION_UP, 160);
        // Dragging right must raise the horizontal offset above its value right after the pinch.
        assertTrue(matrix(video)[Matrix.MTRANS_X] > zoomed[Matrix.MTRANS_X]);
    }

    @Test
    public void tapTogglesTheToolbarAndPinchDoesNot() throws Exception {
        FullScreenActivity activity = open("Lobby", 0);
        CustomImageView video = activity.findViewById(R.id.imageView1);
        assertTrue(await(() -> video.getDrawable() instanceof BitmapDrawable));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the clock past isTooSoon's first second
        // The toolbar starts out shown; a plain tap with no movement hides it.
        touch(video, MotionEvent.ACTION_DOWN, 140);
        touch(video, MotionEvent.ACTION_UP, 140);
        // Idling a second runs anything the toggle posted before the toolbar is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(activity.getSupportActionBar().isShowing());
        // a pinch whose first finger does not move, lifted finger by finger, is no tap
        touch(video, MotionEvent.ACTION_DOWN, 140);
        touch(video, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 180);
        // Only the second finger moves, from 180 to 260; the first stays at 140, as a still tap
        // would.
        touch(video, MotionEvent.ACTION_MOVE, 140, 260);
        touch(video, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 260);
        touch(video, MotionEvent.ACTION_UP, 140);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Still hidden: the pinch did not count as a tap and so did not toggle.
        assertFalse(activity.getSupportActionBar().isShowing());
        touch(video, MotionEvent.ACTION_DOWN, 140);
        touch(video, MotionEvent.ACTION_UP, 140);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A plain tap after the pinch shows the toolbar again, so tap detection still works once
        // the pinch is over.
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void swipeOpensNextCamera() throws Exception {
        FullScreenActivity activity = open("Lobby", 0);
        CustomImageView video = activity.findViewById(R.id.imageView1);
        assertTrue(await(() -> video.getDrawable() instanceof BitmapDrawable));
        // Down at 300 and up at 20 is a 280 px move to the left with no MOVE events in between.
        touch(video, MotionEvent.ACTION_DOWN, 300);
        touch(video, MotionEvent.ACTION_UP, 20);
        // Robolectric records the intent instead of launching it, so the next camera is checked
        // through its extras.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("Warehouse", next.getStringExtra("CameraName"));
        // The swipe from the camera at position 0 opens position 1, the Warehouse camera, and the
        // current screen finishes rather than staying on the stack.
        assertEquals(1, next.getIntExtra("CameraCurrent", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ptzButtonMovesCamera() throws Exception {
        FullScreenActivity activity = open("Outside", 0);
        CustomImageView video = activity.findViewById(R.id.imageView1);
        View ptz = activity.findViewById(R.id.item_ptz);
        // The PTZ item becomes usable only after the camera's capabilities load, and a frame must
        // be present before pixels are read.
        assertTrue(await(() -> ptz.isEnabled() && ptz.getVisibility() == View.VISIBLE
                && video.getDrawable() instanceof BitmapDrawable));
        assertTrue(yellow(pixel(video, 320, 180)));
        ptz.performClick();
        // The direction pad appears after the PTZ item is clicked; only then can its right button
        // be found and clicked.
        activity.findViewById(R.id.button_ptz_right).performClick();
        // After moving right the yellow must reach x 340 and be gone from x 314, so a frame
        // shifted in both places is required, not only one.
        assertTrue(await(() -> yellow(pixel(video, 340, 180)) && !yellow(pixel(video, 314, 180))));
    }

    @Test
    public void presetMovesCamera() throws Exception {
        FullScreenActivity activity = open("Outside", 0);
        CustomImageView video = activity.findViewById(R.id.imageView1);
        View presets = activity.findViewById(R.id.item_ptz_presets);
        // The presets item enables only once the camera's presets have loaded.
        assertTrue(await(() -> presets.isEnabled() && presets.getVisibility() == View.VISIBLE));
        presets.performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists the camera's two presets.
        assertEquals(2, dialog.getListView().getCount());
        shadowOf(dialog).clickOnItem(1); // Street
        // A null check guards pixel while no frame is shown yet; yellow at x 400 marks the frame
        // from the new position.
        assertTrue(await(() -> video.getDrawable() != null && yellow(pixel(video, 400, 180))));
    }

    @Test
    public void screenshotIsSaved() throws Exception {
        // Granted before the activity opens, so the screenshot click saves directly rather than
        // asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FullScreenActivity activity = open("Lobby", 0);
        View shot = activity.findViewById(R.id.item_screenshot);
        assertTrue(await(() -> shot.isEnabled()));
        shot.performClick();
        // The folder is named by the app's folder_name string under external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.folder_name));
        // Exactly one file, and it must be non-empty: a write still in progress or a second save
        // both fail the check.
        assertTrue(await(() -> folder.list() != null && folder.list().length == 1 && folder.listFiles()[0].length() > 0));
    }

    @Test
    public void outputIsTriggered() throws Exception {
        FullScreenActivity activity = open("Outside", 0);
        // The outputs menu item starts OutputsActivity; the test builds that activity itself from
        // the recorded intent.
        shadowOf(activity).clickMenuItem(R.id.item_outputs);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivityController<OutputsActivity> outputs = Robolectric.buildActivity(OutputsActivity.class, intent).setup();
        ListView list = outputs.get().findViewById(R.id.outpust_list_view);
        assertTrue(await(() -> list.getCount() > 0));
        // Gate relay is the last row of this camera's outputs list.
        assertEquals("Gate relay", ((OutputEventRow) list.getItemAtPosition(list.getCount() - 1)).getName());
        shadowOf(list).performItemClick(list.getCount() - 1);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> "No".equals(server.outputOrEvent("88888888-0000-4000-8000-000000000001", "Active"))));
        // This controller is not in the field, so tearDown would not destroy it.
        outputs.pause().stop().destroy();
    }

    @Test
    public void listensToCamera() throws Exception {
        FullScreenActivity activity = open("Outside", 0);
        AudioIcon sound = activity.findViewById(R.id.item_sound);
        // The sound icon is visible for the Outside camera.
        assertEquals(View.VISIBLE, sound.getVisibility());
        sound.performClick();
        assertTrue(await(() -> server.audioServed().contains("77777777-0000-4000-8000-000000000003")));
    }

    @Test
    public void holdToTalkPushesAudio() throws Exception {
        FullScreenActivity activity = open("Outside", 0);
        PushToTalkIcon talk = activity.findViewById(R.id.item_push_to_talk);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the clock past isTooSoon's first second
        // Without RECORD_AUDIO the first press only asks for the permission and does not start
        // recording.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(125, shadowOf(activity).getLastRequestedPermission().requestCode); // the microphone's
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A second press, now with the permission granted, starts recording.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(await(() -> talk.isRecording()));
        // Real time, not looper time: the recorder runs on its own thread and needs time to
        // capture audio before release.
        Thread.sleep(500);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(await(() -> server.pushedAudioBytes() > 0));
    }

    @Test
    public void cancelledHoldEndsTheTalk() throws Exception {
        // Granted up front so the very first press starts recording.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FullScreenActivity activity = open("Outside", 0);
        PushToTalkIcon talk = activity.findViewById(R.id.item_push_to_talk);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the clock past isTooSoon's first second
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(await(() -> talk.isRecording()));
        // a parent that takes the gesture over (a scroll) sends CANCEL instead of UP
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 600, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        // Checked without waiting: the cancel must stop recording as soon as the event is handled.
        assertFalse(talk.isRecording());
    }

    @Test
    public void talkWithoutSpeakRightIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        FullScreenActivity activity = open("Lobby", 1); // Warehouse: its speaker has Speak="No"
        PushToTalkIcon talk = activity.findViewById(R.id.item_push_to_talk);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the clock past isTooSoon's first second
        // The press is refused because the speaker lacks the speak right, even though the
        // microphone permission is granted.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Runs the posted refusal so its toast exists before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.msg_insufficient_rights), ShadowToast.getTextOfLatestToast());
        assertFalse(talk.isRecording());
    }
}
