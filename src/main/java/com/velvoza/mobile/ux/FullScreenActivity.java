/*
 * Runs a single camera's full-screen live view. It wires the toolbar and PTZ buttons, turns touch
 * gestures into PTZ commands, and manages live audio from the camera's microphone and push-to-talk
 * to its speaker. The stream callback FeatureListener reports which features the stream supports.
 * Frame messages in onMessage enable or disable the PTZ controls and, in debug builds with an
 * enabled playback session, feed H264 payloads to a PlaceholderHolder renderer. PTZ, zoom and
 * preset commands go out on short-lived threads, and UI changes from callbacks are posted back
 * with runOnUiThread. Shared flags such as ptzTouchActive, controlsHidden, toolbarHidden and
 * tapAndHoldActive keep the touch listeners, the animations and the background tap-and-hold thread
 * in step.
 */
package com.velvoza.mobile.ux;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.PlayerView;
import com.velvoza.mobile.AudioPlayer.AudioIconCallback;
import com.velvoza.mobile.AudioPlayer.AudioIcon;
import com.velvoza.mobile.AudioPlayer.AudioListener;
import com.velvoza.mobile.AudioPlayer.AudioSource;
import com.velvoza.mobile.AudioPlayer.ExoPlayerAudio;
import com.velvoza.mobile.AudioPlayer.PlayerControl;
import com.velvoza.mobile.ConnectionStatusUpdater;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.PushToTalk.PushToTalkIcon;
import com.velvoza.mobile.R;
import com.velvoza.mobile.widget.PlaceholderHolder;
import com.velvoza.mobile.video.CustomImageView;
import com.velvoza.mobile.video.VideoImageView;
import com.velvoza.xpmobilesdk.communication.Command;
import com.velvoza.xpmobilesdk.communication.ConfigItem;
import com.velvoza.xpmobilesdk.communication.FrameMessage2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * The activity is its own click listener for every view bound in onCreate, the audio icon's
 * callback, the audio player's listener and the placeholder renderer's listener.
 */
public class FullScreenActivity extends AbstractVideoActivity
        implements View.OnLongClickListener, com.google.android.exoplayer2.source.MediaSourceEventListener, AudioIconCallback,
        AudioListener, PlaceholderHolder.Renderer.Listener {

    private final static String TAG4 = "FullScreenActivity";

    /**
     * Buttons that setControlsEnabled looks up inside toolbarLayout when it switches the toolbar
     * on or off.
     */
    private static final int[] toolbarButtonIds = new int[]{
            R.id.item_playback,
            R.id.item_ptz,
            R.id.item_ptz_presets,
            R.id.item_screenshot
    };

    // Components
    private View toolbarLayout;

    // Buttons
    protected boolean ptzSupported = false;
    /**
     * Set from the stream info in FeatureListener. onCreateOptionsMenu brightens the playback
     * button and onClick opens playback only while this is true.
     */
    protected boolean playbackSupported = false;
    /**
     * Read once in onCreate from the session. When false, onCreateOptionsMenu hides the outputs
     * menu item.
     */
    protected boolean outputsSupported = false;
    /**
     * Set from the stream's Preset flag. When true, FeatureListener fetches the preset names and
     * shows the presets button.
     */
    private boolean presetsSupported = false;
    /**
     * True while PTZ mode is switched on from the PTZ button, which then shows the blue icon.
     * Tap-and-hold starts its loop only while this holds.
     */
    private boolean ptzTouchActive = false;
    /**
     * Set when a second finger goes down. While it is true, move events in tap-and-hold mode start
     * no hold. It is cleared on the next up event.
     */
    private boolean pinching = false;
    /**
     * Distance between the first two pointers at ACTION_POINTER_DOWN. It is the baseline for the
     * zoom direction at ACTION_POINTER_UP and is reset to 0 afterwards.
     */
    private float pinchStartDistance = 0;
    /**
     * Where the current touch began. It is created lazily on the first ACTION_DOWN and reused, and
     * isTap and the swipe math measure against it.
     */
    private PointF touchStartPoint;
    /**
     * Wall-clock time of the swipe's ACTION_DOWN in milliseconds. The swipe sends the elapsed time
     * since then as its duration.
     */
    private long touchStartTime;
    /**
     * Camera index the playback screen sent back through messageHandler. onActivityResult restarts
     * with it.
     */
    private int pendingCameraIndex;
    /**
     * Milliseconds passed to stopTapAndHold from both touch modes. It is sent as the duration of
     * the final TapAndHold gesture.
     */
    private final int holdDuration = 100;
    private View ptzZoomInButton, ptzZoomOutButton, ptzTopButton,
            ptzBottomButton, ptzLeftButton, ptzRightButton, ptzDownButton;
    private View overlayControls, playbackButton,
            ptzPresetsButton, screenshotButton;
    private ImageButton ptzButton;
    private View crosshairView;
    private String[] ptzPresetNames;
    // PTZ states
    private boolean ptzEnabled = true;
    /**
     * Control style read once in onCreate. It decides which touch listener applyPtzMode installs
     * and whether the overlay buttons are shown.
     */
    private MainApplication.PtzControlMode ptzMode;
    /**
     * True once the PTZ direction views have faded out. showPtzControls, hidePtzControls and
     * setButtonsEnabled all check it before acting.
     */
    private boolean controlsHidden = false;
    /**
     * Written by touch handlers on the UI thread and read by the background hold loop. It is
     * volatile so the loop sees each write. Clearing it ends the loop after its current sleep.
     */
    private volatile boolean tapAndHoldActive = false;
    /**
     * The one background thread that repeats TapAndHold gestures while a finger stays down.
     */
    private Thread tapAndHoldThread;

    private ProgressBar audioLoadingBar;
    private AudioIcon audioIcon;
    private PlayerControl audioController = null;
    private ConfigItem microphoneItem = null;
    /**
     * Remembers that live audio was on when a push-to-talk press began, so the release turns it
     * back on.
     */
    private boolean resumeAudioAfterPtt = false;

    // Receives the camera index chosen in the playback screen
    protected Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 100) {
                pendingCameraIndex = message.arg1;
            }
            super.handleMessage(message);
        }
    };

    /**
     * Cancels audio playback. For a microphone whose Live property is Yes, it also shows the icon
     * as off. Clearing the pending search here means onResume restarts audio only if the pending
     * search is set to this microphone's UUID while the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (audioController != null) {
            audioController.cancel();
        }
        if (microphoneItem != null && microphoneItem.getProperty("Live") != null && microphoneItem.getProperty("Live").equals("Yes")) {
            audioIcon.setAudioStateExplicitly(false);
        }
        getMainApp().setPendingSearch("");
    }

    /**
     * Always leaves PTZ touch mode first and restarts the auto-hide timer. The audio steps below
     * apply only to a microphone whose Live property is Yes.
     */
    @Override
    public void onResume() {
        super.onResume();
        exitPtzTouchMode();
        scheduleAutoHide();
        if (microphoneItem != null && microphoneItem.getProperty("Live") != null && microphoneItem.getProperty("Live").equals("Yes")) {
            if (audioController != null) {
                // The only case that resumes audio is a pending search equal to the microphone's
                // UUID. The search is cleared first so a later resume won't match it again. In
                // every other case the icon is set to off.
                if (getMainApp().getPendingSearch() != null && microphoneItem != null && microphoneItem.getUuid() != null &&
                        getMainApp().getPendingSearch().equals(microphoneItem.getUuid().toString())) {
                    getMainApp().setPendingSearch("");
                    audioController.setPrimarySource(new com.velvoza.mobile.AudioPlayer.AudioSource(microphoneItem));
                    audioController.resume();
                    audioIcon.setAudioStateExplicitly(true);
                } else {
                    audioIcon.setAudioStateExplicitly(false);
                }
            } else {
                audioIcon.setAudioStateExplicitly(false);
            }
        }
    }

    /**
     * The audio player exists only when onCreate found a microphone with a non-empty UUID, so it
     * may be null here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (audioController != null) {
            audioController.release();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        layoutId = R.layout.full_screen;
        menuId = R.menu.menu_full_screen;
        callback = new FeatureListener();
        clientName = "fsva";

        super.onCreate(savedInstanceState);

        toolbarLayout = findViewById(R.id.fullscreen_toolbar_layout);
        videoView = (CustomImageView) findViewById(R.id.imageView1);
        videoView.setVideoActivity(this);

        videoView.setOnClickListener(this);
        animateSlideIn(videoView);

        motionIndicatorView = (ImageView) findViewById(R.id.fs_motion);
        recordingIndicatorView = (ImageView) findViewById(R.id.fs_recording);
        selectionTracker = new ConnectionStatusUpdater(errorView, motionIndicatorView, recordingIndicatorView, null, this);

        // Each null check short-circuits, so a missing app or session leaves outputs unsupported.
        outputsSupported = getMainApp() != null && getMainApp().getSession() != null && getMainApp().getSession().supportsOutputsAndEvents();

        // Every bound view routes its clicks to onClick. bindClickListener skips ids that the
        // layout does not contain.
        bindClickListener(R.id.button_ptz_top);
        bindClickListener(R.id.button_ptz_bottom);
        bindClickListener(R.id.button_ptz_left);
        bindClickListener(R.id.button_ptz_right);
        bindClickListener(R.id.button_ptz_zoomIn);
        bindClickListener(R.id.button_ptz_zoomOut);

        bindClickListener(R.id.item_playback);
        bindClickListener(R.id.item_ptz);
        bindClickListener(R.id.item_ptz_presets);
        bindClickListener(R.id.item_screenshot);

        // The toolbar background and the donut layer are bound too. onClick ignores them apart
        // from restarting the auto-hide timer.
        bindClickListener(R.id.fullscreen_toolbar_layout);
        bindClickListener(R.id.donut_layer);

        // Starts empty, so showPtzPresets shows the no-presets toast until the fetch in
        // FeatureListener fills the array.
        ptzPresetNames = new String[]{};

        ptzTopButton = findViewById(R.id.button_ptz_top);
        ptzLeftButton = findViewById(R.id.button_ptz_left);
        ptzRightButton = findViewById(R.id.button_ptz_right);
        // This view, which is not bound for clicks, carries the animation listener in
        // showPtzControls and hidePtzControls. When its fade ends, the buttons are enabled or
        // disabled.
        ptzDownButton = findViewById(R.id.buttonbar_ptz_down);
        ptzBottomButton = findViewById(R.id.button_ptz_bottom);
        ptzZoomInButton = findViewById(R.id.button_ptz_zoomIn);
        ptzZoomOutButton = findViewById(R.id.button_ptz_zoomOut);
        overlayControls = findViewById(R.id.overlayControls);

        audioLoadingBar = (ProgressBar) findViewById(R.id.audio_loading);

        // Added over the whole content and hidden. Only tap-and-hold mode makes it visible.
        crosshairView = new CrosshairView(this);
        addContentView(crosshairView, new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT));

        // The stored mode is read once for each activity instance. Values other than 0, 1 and 2
        // fall back to buttons.
        ptzMode = toPtzMode(getMainApp().getPtzControlMode());

        crosshairView.setVisibility(View.GONE);
        overlayControls.setVisibility(View.INVISIBLE);
        playbackButton = findViewById(R.id.item_playback);
        ptzButton = (ImageButton) findViewById(R.id.item_ptz);
        ptzPresetsButton = findViewById(R.id.item_ptz_presets);
        screenshotButton = findViewById(R.id.item_screenshot);

        // The PTZ and presets buttons stay hidden and playback is dimmed until FeatureListener
        // learns the stream's features.
        ptzButton.setVisibility(View.GONE);
        ptzPresetsButton.setVisibility(View.GONE);
        playbackButton.setAlpha(0.5f);

        // The ExoPlayer placeholder path exists only when a playback session is present and
        // enabled in a debug build. The same three-part test appears before most later uses of
        // placeholderHolder.
        if (PlaybackManager.getSession() != null && getMainApp().isDebugBuild() && PlaybackManager.getSession().isEnabled()) {
            placeholderHolder = new PlaceholderHolder((PlayerView) findViewById(R.id.videoPlayer), this, this);
            placeholderHolder.setListener(this);
        }

        refreshVideoVisibility();

        audioIcon = (AudioIcon) findViewById(R.id.item_sound);
        audioIcon.setCallbackContext(this);
        // Live audio is offered only when the session supports incoming audio and the camera has a
        // microphone with a non-empty UUID. A microphone whose Live property is No shows the
        // insufficient-rights icon but still gets a player.
        if (getMainApp().getSession() != null && getMainApp().getSession().supportsIncomingAudio()) {

            microphoneItem = getMainApp().getMicrophone(cameraId);
            if (microphoneItem != null
                    && microphoneItem.getUuid() != null
                    && !microphoneItem.getUuid().toString().isEmpty()) {

                audioIcon.setVisibility(View.VISIBLE);

                if (microphoneItem.getProperty("Live") != null && microphoneItem.getProperty("Live").equals("No")) {
                    audioIcon.setIconState(AudioIcon.IconState.INSUFFICIENT_RIGHTS_STATE);
                }

                audioController = new ExoPlayerAudio(null, this);
                audioController.setPrimarySource(new AudioSource(microphoneItem));

                // The swap between icon and spinner is posted with runOnUiThread, so the views
                // change on the UI thread whichever thread reports the busy state.
                audioController.setBusyListener(new PlayerControl.BusyListener() {
                    @Override
                    public void onBusyChanged(final boolean busy) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (busy) {
                                    audioIcon.setVisibility(View.GONE);
                                    audioLoadingBar.setVisibility(View.VISIBLE);
                                } else {
                                    audioIcon.setVisibility(View.VISIBLE);
                                    audioLoadingBar.setVisibility(View.GONE);
                                }
                            }
                        });

                    }
                });
            }
        }

        // Push-to-talk needs session support and a speaker with a non-empty UUID. Otherwise its
        // icon keeps its layout visibility.
        if (getMainApp().getSession() != null && getMainApp().getSession().supportsOutgoingPttAudio()) {

            ConfigItem speaker = getMainApp().getSpeaker(cameraId);
            if (speaker != null
                    && speaker.getUuid() != null
                    && !speaker.getUuid().toString().isEmpty()) {

                PushToTalkIcon pttIcon = (PushToTalkIcon) findViewById(R.id.item_push_to_talk);

                pttIcon.setSpeakerID(speaker.getUuid().toString());
                pttIcon.setVisibility(View.VISIBLE);

                pttIcon.setEventsListener(new PushToTalkIcon.EventsListener() {
                    @Override
                    public void onPressStarted() {
                        if (audioIcon != null && audioIcon.getAudioState()) {
                            resumeAudioAfterPtt = true;
                            audioIcon.setAudioState(false);
                            canTurnAudioOff();
                        }
                    }

                    @Override
                    public void onPressReleased() {
                        scheduleAutoHide();
                        if (audioIcon != null && resumeAudioAfterPtt) {
                            resumeAudioAfterPtt = false;
                            audioIcon.setAudioState(true);
                            canTurnAudioOn();
                        }
                    }
                });

                // A speaker whose Speak property is No keeps its icon but is flagged for
                // insufficient rights.
                if (speaker.getProperty("Speak") != null
                        && speaker.getProperty("Speak").equals("No")) {
                    pttIcon.setInsufficientRightsFlag(true);
                }
            }
        }
        // ptzEnabled starts true, so this call takes the disable branch: the buttons are dimmed
        // and touch mode is left. The first frame with the playing flag in onMessage enables PTZ
        // again.
        setPtzEnabled(false);

        View frameLayout = findViewById(R.id.frameLayout);
        // Any touch on the frame toggles the toolbar. Returning false leaves the event unconsumed,
        // so the view's own touch handling still runs.
        frameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                toggleToolbar();
                return false;
            }
        });

    }

    /**
     * Resizes the placeholder renderer to the player view's size, but only when that player draws
     * into a TextureView.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {

        super.onLayoutChange(v, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom);

        if (PlaybackManager.getSession() != null && getMainApp().isDebugBuild() && PlaybackManager.getSession().isEnabled()) {
            if (placeholderHolder != null && placeholderHolder.getPlayerView().getVideoSurfaceView() instanceof TextureView) {
                placeholderHolder.resize(
                        placeholderHolder.getPlayerView().getWidth(),
                        placeholderHolder.getPlayerView().getHeight());
            }
        }
    }

    /**
     * Maps 0, 1 and 2 to buttons, swipe and tap-and-hold. Any other value, for example 5, falls
     * through to buttons.
     */
    private MainApplication.PtzControlMode toPtzMode(int value) {
        switch (value) {
            case 0:
                return MainApplication.PtzControlMode.BUTTONS;
            case 1:
                return MainApplication.PtzControlMode.SWIPE;
            case 2:
                return MainApplication.PtzControlMode.TAP_AND_HOLD;
        }

        return MainApplication.PtzControlMode.BUTTONS;
    }

    /**
     * Records which view received the PTZ touch listener in applyPtzMode, so exitPtzTouchMode
     * installs the zoom listener on the same kind of view.
     */
    private boolean usingPlayerView = false;

    /**
     * Enters PTZ touch mode. The touch target is the player's surface view when the image view is
     * GONE and a placeholder exists; otherwise it is the image view. An unexpected mode gets
     * buttons mode.
     */
    private void applyPtzMode(MainApplication.PtzControlMode ptzMode) {
        ptzTouchActive = true;
        ptzButton.setImageResource(R.drawable.ptz_blue);

        View imageView = null;

        usingPlayerView = videoView.getVisibility() == View.GONE;

        if (usingPlayerView && placeholderHolder != null) {
            imageView = placeholderHolder.getPlayerView().getVideoSurfaceView();
        } else {
            imageView = videoView;
        }

        switch (ptzMode) {
            case BUTTONS:
                setupButtonsMode(imageView);
                break;
            case SWIPE:
                setupSwipeMode(imageView);
                break;
            case TAP_AND_HOLD:
                setupTapAndHoldMode(imageView);
                break;
            default:
                setupButtonsMode(imageView);
                break;
        }
    }

    /**
     * Leaves PTZ mode. In buttons mode the overlay fades out; in the other modes the crosshair is
     * hidden. The gesture listener is then replaced by one that hands touches to a
     * CustomImageView's zoom helper and consumes nothing on any other view.
     */
    private void exitPtzTouchMode() {
        ptzTouchActive = false;
        ptzButton.setImageResource(R.drawable.ptz);

        if (ptzMode == MainApplication.PtzControlMode.BUTTONS) {
            hidePtzControls();
        } else {
            crosshairView.setVisibility(View.GONE);
        }

        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
               return view instanceof CustomImageView && ((CustomImageView)view).getZoomHelper().onTouch(view, event);
            }
        };

        if (usingPlayerView) {
            if (placeholderHolder != null) {
                placeholderHolder.getPlayerView().setOnTouchListener(onTouchListener);
            }
        } else {
            videoView.setOnTouchListener(onTouchListener);
        }
    }

    /**
     * Buttons mode installs no touch listener, so the overlay buttons send all commands through
     * onClick.
     */
    private void setupButtonsMode(View imageView) {
        showPtzControls();
    }

    /**
     * Swipe mode hides the overlay buttons and measures each one-finger drag from down to up as a
     * single Swipe gesture.
     */
    private void setupSwipeMode(View imageView) {
        if (!controlsHidden) {
            hidePtzControls();
        }

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Two-finger events are handled first as a pinch zoom. Only the remaining events
                // reach the swipe logic, and every event is consumed.
                if (handlePinch(motionEvent, holdDuration)) {
                    return true;
                } else {

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        touchStartTime = new Date().getTime();
                        if (touchStartPoint == null) {
                            touchStartPoint = new PointF();
                        }
                        touchStartPoint.set(motionEvent.getX(), motionEvent.getY());
                        tapAndHoldActive = true;
                    }
                    // A swipe is measured only on the up of a touch that began with
                    // tapAndHoldActive set. A pinch clears the flag, so a pinch sends no swipe.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP && tapAndHoldActive) {

                        if (!isTap(motionEvent)) {
                            int relativeHorizontalPosition;
                            int relativeVerticalPosition;
                            int currentSize = getDisplaySize().x;

                            // Both coordinates become whole percentages of the display width
                            // before they are subtracted. On a 1000-pixel-wide display, a drag
                            // from x=700 to x=300 gives 70 - 30 = 40, positive for leftward. A
                            // drag from 300 to 700 takes the else branch and gives (70 - 30) * -1
                            // = -40.
                            if (touchStartPoint.x >= motionEvent.getX()) {

                                relativeHorizontalPosition = (int) ((touchStartPoint.x / currentSize) * 100) -
                                        (int) ((motionEvent.getX() / currentSize) * 100);
                            } else {
                                relativeHorizontalPosition = ((int) ((motionEvent.getX() / currentSize) * 100) -
                                        (int) ((touchStartPoint.x / currentSize) * 100)) * -1;
                            }

                            // The vertical sign is reversed: a drag that ends above its start
                            // gives a negative value, and one that ends below gives a positive
                            // value.
                            if (touchStartPoint.y >= motionEvent.getY()) {

                                relativeVerticalPosition = ((int) ((touchStartPoint.y / currentSize) * 100) -
                                        (int) ((motionEvent.getY() / currentSize) * 100)) * -1;
                            } else {

                                relativeVerticalPosition = (int) ((motionEvent.getY() / currentSize) * 100) -
                                        (int) ((touchStartPoint.y / currentSize) * 100);
                            }

                            // Elapsed time since the ACTION_DOWN in milliseconds, sent as the
                            // gesture's duration.
                            String milliseconds = String.valueOf(new Date().getTime() - touchStartTime);

                            // A drag of at most 1 percent on both axes sends nothing. For example,
                            // 1 and -1 are both dropped, but 2 on either axis sends the gesture.
                            if (Math.abs(relativeHorizontalPosition) > 1 || Math.abs(relativeVerticalPosition) > 1)
                                sendPtzGestureInBackground("Swipe",
                                        String.valueOf(relativeHorizontalPosition), String.valueOf(relativeVerticalPosition), milliseconds, false);
                        } else {
                            toggleToolbar();
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * Tap-and-hold mode shows the crosshair and, while a finger stays down, repeatedly sends the
     * finger's offset from the screen centre.
     */
    private void setupTapAndHoldMode(View imageView) {
        if (!controlsHidden) {
            hidePtzControls();
        }
        crosshairView.setVisibility(View.VISIBLE);

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (handlePinch(motionEvent, holdDuration)) {
                    return true;
                } else {

                    // On ACTION_DOWN the hold starts at once if touch mode is on. The start point
                    // is recorded before any later isTap check reads it.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (ptzTouchActive) {
                            startTapAndHold(motionEvent);
                        }
                        if (touchStartPoint == null) {
                            touchStartPoint = new PointF();
                        }
                        touchStartPoint.set(motionEvent.getX(), motionEvent.getY());
                    }

                    // Any up event ends the hold and clears the pinch flag. Every other event,
                    // including ACTION_MOVE, goes to startTapAndHold unless a pinch is in
                    // progress.
                    if (ptzTouchActive) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                                motionEvent.getAction() == MotionEvent.ACTION_POINTER_UP) {
                            pinching = false;
                            stopTapAndHold(holdDuration);
                            // The result is unused. isTap is called for its side effect of
                            // toggling the toolbar after a quick, still touch.
                            isTap(motionEvent);
                        } else {
                            if (!pinching) {
                                startTapAndHold(motionEvent);
                            }
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * A tap is a touch shorter than the double-tap timeout that moved less than the scaled touch
     * slop on both axes from touchStartPoint. A tap also toggles the toolbar. touchStartPoint must
     * already be set by an earlier ACTION_DOWN.
     */
    private boolean isTap(MotionEvent motionEvent) {
        boolean tap = false;

        int deltaTime = (int) (motionEvent.getEventTime() - motionEvent.getDownTime());
        int deltaX = (int) (Math.abs(motionEvent.getX() - touchStartPoint.x));
        int deltaY = (int) (Math.abs(motionEvent.getY() - touchStartPoint.y));

        ViewConfiguration viewConfiguration = ViewConfiguration.get(this);

        if (deltaTime < ViewConfiguration.getDoubleTapTimeout() &&
                deltaX < viewConfiguration.getScaledTouchSlop() &&
                deltaY < viewConfiguration.getScaledTouchSlop()) {
            toggleToolbar();
            tap = true;
        }
        return tap;
    }

    /**
     * Consumes the down and up of a second pointer and returns false for every other event. On
     * down it stops any hold and records the start distance. On up it sends one zoom command:
     * fingers 200 pixels apart at the start and 300 at release give 300/200 - 1 = 0.5, so ZoomIn;
     * 150 at release gives -0.25, so ZoomOut; an unchanged distance also gives ZoomOut.
     */
    private boolean handlePinch(MotionEvent motionEvent, int holdDuration) {

        if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            stopTapAndHold(holdDuration);
            pinchStartDistance = pointerDistance(motionEvent);
            pinching = true;
            tapAndHoldActive = false;
            return true;
        } else {
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {

                float pinchEndDistance = pointerDistance(motionEvent);
                float deltaDistance = (pinchEndDistance / pinchStartDistance) - 1;

                final String zoom = deltaDistance > 0 ? "ZoomIn" : "ZoomOut";
                // Sent on its own thread so the touch handler returns at once.
                new Thread("Send PTZ Move/Zoom command") {
                    @Override
                    public void run() {
                        getMainApp().sendParameter(videoId, zoom);
                    }
                }.start();
                pinchStartDistance = 0;

                return true;
            }
        }
        return false;
    }

    /**
     * Euclidean distance between pointers 0 and 1. Pointer down and up events always carry at
     * least two pointers, so both indexes exist.
     */
    private float pointerDistance(MotionEvent motionEvent) {

        float dx = motionEvent.getX(0) - motionEvent.getX(1);
        float dy = motionEvent.getY(0) - motionEvent.getY(1);

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Keeps one background loop that sends TapAndHold gestures every 2000 ms for as long as the
     * finger is down.
     */
    private void startTapAndHold(MotionEvent motionEvent) {

        // A move while the loop runs interrupts its sleep, and the loop's catch then ends that
        // thread. Once the thread is no longer alive, the check below starts a fresh one that
        // carries the newer event's position.
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE &&
                tapAndHoldThread != null && tapAndHoldThread.isAlive()) {
            tapAndHoldThread.interrupt();
        }

        // Only down and move keep the hold active. Any other action passed here clears the flag,
        // so a running loop stops after its sleep.
        tapAndHoldActive = (motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
                motionEvent.getAction() == MotionEvent.ACTION_MOVE);

        // While a hold thread is still alive, this call starts no new one. A new thread gets the
        // event captured in this call.
        if (tapAndHoldThread == null || !tapAndHoldThread.isAlive()) {

            tapAndHoldThread = new Thread(new Runnable() {

                // The event is passed in through withEvent because an anonymous class cannot
                // declare a constructor. holdMillis is both the resend interval and the duration
                // sent with each gesture.
                private MotionEvent motionEvent;
                private int holdMillis = 2000;
                private String holdMillisText = String.valueOf(holdMillis);

                public Runnable withEvent(MotionEvent motionEvent) {
                    this.motionEvent = motionEvent;
                    return this;
                }

                @Override
                public void run() {

                    try {
                        // After a fresh ACTION_DOWN the first gesture waits 200 ms. If the finger
                        // lifts within that time, stopTapAndHold clears the flag and the loop
                        // sends nothing.
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            Thread.sleep(200);
                        }

                        // Each pass sends the gesture for the same captured position and then
                        // sleeps for 2000 ms.
                        while (tapAndHoldActive) {

                            // The touch is mapped onto a 50-step grid centred on zero. On a
                            // 1080x1920 display, a touch at (810, 480) gives 810/1080*50 - 25 =
                            // 12.5, truncated to 12, and (480/1920*50 - 25) = -12.5, truncated to
                            // -12 and negated to 12. So right of and above centre are both
                            // positive.
                            int squareable = 50;
                            int relativeHorizontalPosition;
                            int relativeVerticalPosition;

                            relativeHorizontalPosition = (int) ((motionEvent.getX() / getDisplaySize().x) * squareable - (squareable / 2));
                            relativeVerticalPosition = ((int) ((motionEvent.getY() / getDisplaySize().y) * squareable - (squareable / 2))) * -1;

                            getMainApp().sendPtzGesture("TapAndHold", videoId, cameraId,
                                    String.valueOf(relativeHorizontalPosition), String.valueOf(relativeVerticalPosition), holdMillisText, true);

                            Thread.sleep(holdMillis);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }.withEvent(motionEvent));

            tapAndHoldThread.start();
        }
    }

    /**
     * Does nothing unless a hold is active. Otherwise it clears the flag and sleeps 100 ms on the
     * calling thread before interrupting a running loop. It then sends a TapAndHold gesture at the
     * grid centre 0,0 with the given duration.
     */
    private void stopTapAndHold(int milliseconds) {
        if (tapAndHoldActive) {
            tapAndHoldActive = false;

            if (tapAndHoldThread != null && tapAndHoldThread.isAlive()) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                tapAndHoldThread.interrupt();
            }
            sendPtzGestureInBackground("TapAndHold", "0", "0", String.valueOf(milliseconds), true);
        }
    }

    // The SDK call blocks until the server answers, so touch handlers send gestures off the UI thread.
    private void sendPtzGestureInBackground(final String gesture, final String x, final String y, final String duration, final boolean hold) {
        new Thread("Send PTZ gesture") {
            @Override
            public void run() {
                getMainApp().sendPtzGesture(gesture, videoId, cameraId, x, y, duration, hold);
            }
        }.start();
    }

    /**
     * Request 888 is the playback screen started in onClick, and result 100 means a camera was
     * picked there. messageHandler has stored that camera's index in pendingCameraIndex.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 888
                && resultCode == 100) {
            restartWithCamera(pendingCameraIndex);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Stops the stream and, on the debug placeholder path, releases the renderer. It then starts a
     * new instance of this activity for the chosen index without a transition and finishes this
     * one.
     */
    protected void restartWithCamera(int newIndex) {
        stopVideoStream();

        if (placeholderHolder != null && getMainApp().isDebugBuild() &&
                PlaybackManager.getSession() != null && PlaybackManager.getSession().isEnabled()) {
            placeholderHolder.release();
        }

        Intent newIntent = new Intent(this, FullScreenActivity.class);
        newIntent.putExtras(buildCameraBundle(true, newIndex));
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(newIntent, 999);
        finish();
    }

    /**
     * This runs again after invalidateOptionsMenu, which FeatureListener and setControlsEnabled
     * call, so the playback button picks up playbackSupported once it is known. Nothing here dims
     * the button again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (playbackSupported) {
            playbackButton.setAlpha(1f);
            ((ImageButton) playbackButton).setImageResource(R.drawable.fs_playback_selector);
            playbackButton.invalidate();
        }

        if (!outputsSupported) {
            MenuItem outputItem = menu.findItem(R.id.item_outputs);
            outputItem.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.item_outputs) {
            openOutputs();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Full display size in pixels, read through the overlay view's Display. View.getDisplay
     * returns null while the view is detached, so this needs the activity's views attached.
     */
    private Point getDisplaySize() {
        Point size = new Point();
        overlayControls.getDisplay().getSize(size);
        return size;
    }

    /**
     * Passes this one camera as a single-item list, with from_single_camera set to the string
     * true.
     */
    private void openOutputs() {
        Intent intent = new Intent(this, OutputsActivity.class);
        ArrayList<Command.ResultItem> camerasList = new ArrayList<Command.ResultItem>();
        Command.ResultItem item = new Command.ResultItem(cameraId, cameraName, null, null);
        camerasList.add(item);
        intent.putExtra("cameras_list", camerasList);
        intent.putExtra("from_single_camera", "true");
        startActivity(intent);
    }

    /**
     * Does nothing with fewer than two cameras. Otherwise it computes the neighbouring index,
     * slides the current video out in that direction and replaces this activity with a new
     * instance, keeping the default window transition.
     */
    public void switchCamera(boolean next) {
        if (cameraCount < 2)
            return;

        int newIndex = nextCameraIndex(next, cameraCurrent, cameraCount);

        animateSlideOut(videoView, next);

        stopVideoStream();

        Intent newIntent = new Intent(this, FullScreenActivity.class);
        newIntent.putExtras(buildCameraBundle(true, newIndex));
        startActivityForResult(newIntent, 999);
        finish();
    }

    /**
     * Every click first restarts the auto-hide timer. Direction and zoom buttons choose a command
     * string that is sent after the switch on its own thread. Toolbar buttons act directly and
     * leave it null.
     */
    @Override
    public void onClick(View v) {
        scheduleAutoHide();
        int buttonId = v.getId();

        String parameter = null;
        switch (buttonId) {
            case R.id.fullscreen_toolbar_layout:
            case R.id.donut_layer:
                // ignore
                break;

            case R.id.button_ptz_top:
                parameter = "Up";
                break;
            case R.id.button_ptz_bottom:
                parameter = "Down";
                break;
            case R.id.button_ptz_left:
                parameter = "Left";
                break;
            case R.id.button_ptz_right:
                parameter = "Right";
                break;
            case R.id.button_ptz_zoomIn:
                parameter = "ZoomIn";
                break;
            case R.id.button_ptz_zoomOut:
                parameter = "ZoomOut";
                break;

            case R.id.item_playback:
                if (playbackSupported) {
                    // The playback screen gets a Messenger wrapping messageHandler, through which
                    // it returns the chosen camera index.
                    if (acquireMenuLock()) {
                        Intent intent = new Intent(this, PlaybackActivity.class);
                        intent.putExtras(buildCameraBundle(true, cameraCurrent));
                        intent.putExtra("MESSENGER", new Messenger(this.messageHandler));
                        startActivityForResult(intent, 888);
                        overridePendingTransition(R.anim.fullscreen_enter, 0);
                    }
                } else {
                    DialogUtils.makeToast(FullScreenActivity.this, getString(R.string.msg_insufficient_rights), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.item_ptz:
                // When PTZ is enabled, the PTZ button toggles touch mode in the configured style.
                if (ptzEnabled) {
                    if (!ptzTouchActive) {
                        applyPtzMode(ptzMode);
                    } else {
                        exitPtzTouchMode();
                    }
                }
                break;

            case R.id.item_ptz_presets:
                if (ptzEnabled) {
                    showPtzPresets();
                }
                break;

            case R.id.item_screenshot:
                // Screenshots are gated by ptzEnabled, which onMessage sets from the stream's
                // playing and error flags.
                if (ptzEnabled) {
                    takeScreenshot();
                }
                break;

            default:
                Logger.error(TAG4, "Unknown button ID!");
        }

        if (parameter != null) {
            final String command = parameter;
            Thread thread = new Thread("Send PTZ Move/Zoom command") {
                @Override
                public void run() {
                    getMainApp().sendParameter(videoId, command);
                }
            };
            thread.start();
        }
    }

    /**
     * Acts only when PTZ is supported and the controls are hidden. It shows the toolbar if it is
     * hidden, fades in the down, left, right and top views, and re-enables the buttons when the
     * fade on the down view ends. controlsHidden is cleared right away so the later
     * setButtonsEnabled call does its work.
     */
    void showPtzControls() {
        if (ptzSupported) {
            scheduleAutoHide();

            if (controlsHidden) {
                if (toolbarHidden) {
                    super.showToolbar();
                }

                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fadein);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setButtonsEnabled(true);
                    }
                });
                ptzDownButton.startAnimation(animation);
                ptzLeftButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
                ptzRightButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
                ptzTopButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fadein));
                controlsHidden = false;
            }
        }
    }

    /**
     * In the end listener, setButtonsEnabled runs before controlsHidden is set. setButtonsEnabled
     * acts only while the flag is false, so the reverse order would leave the buttons clickable.
     */
    void hidePtzControls() {
        if (ptzSupported && !controlsHidden) {
            Animation animation = AnimationUtils.loadAnimation(FullScreenActivity.this, R.anim.anim_fade_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setButtonsEnabled(false);
                    controlsHidden = true;
                }
            });

            ptzDownButton.startAnimation(animation);
            ptzLeftButton.startAnimation(AnimationUtils.loadAnimation(FullScreenActivity.this, R.anim.anim_fade_out));
            ptzRightButton.startAnimation(AnimationUtils.loadAnimation(FullScreenActivity.this, R.anim.anim_fade_out));
            ptzTopButton.startAnimation(AnimationUtils.loadAnimation(FullScreenActivity.this, R.anim.anim_fade_out));
        }
    }

    /**
     * Changes the six PTZ buttons only while controlsHidden is false, and returns true in every
     * case.
     */
    boolean setButtonsEnabled(boolean enable) {
        if (!controlsHidden) {
            ptzBottomButton.setEnabled(enable);
            ptzBottomButton.setClickable(enable);
            ptzLeftButton.setEnabled(enable);
            ptzLeftButton.setClickable(enable);
            ptzRightButton.setEnabled(enable);
            ptzRightButton.setClickable(enable);
            ptzTopButton.setEnabled(enable);
            ptzTopButton.setClickable(enable);
            ptzZoomInButton.setEnabled(enable);
            ptzZoomInButton.setClickable(enable);
            ptzZoomOutButton.setEnabled(enable);
            ptzZoomOutButton.setClickable(enable);
        }
        return true;
    }

    /**
     * Receives stream status codes. Status 1 reads the feature flags from streamInfo. Statuses 2
     * and 3 send message 2 to handler, and status 3 first updates playbackSupported.
     */
    protected class FeatureListener implements StreamCallback {

        @Override
        public void onStreamStatus(int status) {

            switch (status) {
                // A flag missing from streamInfo keeps its earlier value, so a later status 1
                // without PTZ, for example, leaves ptzSupported unchanged.
                case 1:
                    if (streamInfo != null) {
                        Boolean ptz = (Boolean) streamInfo.get("PTZ");
                        if (ptz != null) {
                            ptzSupported = ptz.booleanValue();
                        }

                        Boolean playback = (Boolean) streamInfo.get("Playback");
                        if (playback != null) {
                            playbackSupported = playback.booleanValue();
                        }

                        Boolean preset = (Boolean) streamInfo.get("Preset");
                        if (preset != null) {
                            presetsSupported = preset.booleanValue();
                        }

                        Logger.info(TAG4, "ptzPresets: " + presetsSupported);
                        // Preset names are fetched on a worker thread and sorted and de-duplicated
                        // through a TreeSet before they are stored for showPtzPresets.
                        if (presetsSupported) {
                            Thread t = new Thread("Thread for fetching ptz presets") {
                                @Override
                                public void run() {
                                    Collection<String> list = getMainApp().getVideoProperties(videoId);
                                    if(list != null) {
                                        TreeSet<String> set = new TreeSet<String>(list);
                                        ptzPresetNames = new String[set.size()];
                                        ptzPresetNames = set.toArray(ptzPresetNames);
                                    }
                                }
                            };
                            t.start();
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ptzPresetsButton.setVisibility(presetsSupported ? View.VISIBLE : View.GONE);
                            }
                        });

                        // With PTZ supported, the PTZ button appears and the spacers go. The
                        // overlay is visible only in buttons mode, and hidePtzControls fades the
                        // direction views out until PTZ mode is entered.
                        if (ptzSupported) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    int visibility = (ptzMode == MainApplication.PtzControlMode.BUTTONS)
                                            ? View.VISIBLE : View.INVISIBLE;
                                    ptzButton.setVisibility(View.VISIBLE);
                                    overlayControls.setVisibility(visibility);
                                    findViewById(R.id.spacer1).setVisibility(View.GONE);
                                    findViewById(R.id.spacer2).setVisibility(View.GONE);
                                    scheduleAutoHide();
                                    hidePtzControls();
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ptzButton.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                    break;

                case 2:
                    handler.sendEmptyMessage(2);
                    break;

                case 3:
                    // Playback support comes either as a flag or as an error code
                    if (streamInfo != null) {
                        Boolean playback = (Boolean) streamInfo.get("Playback");
                        if (playback != null) {
                            playbackSupported = playback.booleanValue();
                            handler.sendEmptyMessage(2);
                        } else {
                            Integer errorCode = (Integer) streamInfo.get("ErrorCode");
                            if (errorCode != null) {
                                // Without a Playback flag, error code 25 alone marks playback as
                                // supported. Any other code marks it unsupported, and a missing
                                // code leaves the value unchanged.
                                playbackSupported = (errorCode.intValue() == 25);
                            }
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        handler.sendEmptyMessage(2);
                    }
                    break;
            }

            // The menu is rebuilt on every status message while either feature is on, so
            // onCreateOptionsMenu can brighten the playback button.
            if (playbackSupported || presetsSupported) {

                runOnUiThread(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        invalidateOptionsMenu();
                    }
                });
            }
        }
    }

    /**
     * Media source load errors are ignored here.
     */
    @Override
    public void onLoadError(int windowIndex, com.google.android.exoplayer2.source.MediaSource.MediaPeriodId mediaPeriodId, com.google.android.exoplayer2.source.LoadEventInfo loadEventInfo, com.google.android.exoplayer2.source.MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
    }

    /**
     * Returns false and does nothing more when the base class declines. Otherwise it toggles the
     * toolbar buttons and, when enabling, rebuilds the options menu.
     */
    @Override
    boolean setControlsEnabled(boolean enabled) {
        if (!super.setControlsEnabled(enabled)) {
            return false;
        }

        if (toolbarLayout != null) {
            for (int buttonId : toolbarButtonIds) {
                View button = toolbarLayout.findViewById(buttonId);
                // The playback button follows the flag even when PTZ is disabled. The other
                // toolbar buttons stay disabled while ptzEnabled is false.
                if (button != null && (buttonId == R.id.item_playback || ptzEnabled)) {
                    button.setEnabled(enabled);
                }
            }
        }

        if (enabled) {
            invalidateOptionsMenu();
        }

        return true;
    }

    /**
     * Restarts auto-hide and, only if the toolbar is hidden, slides it in. Controls are enabled
     * and toolbarHidden is cleared when the animation ends. In buttons mode with touch mode
     * active, the hidden PTZ controls come back at the same time.
     */
    @Override
    void showToolbar() {
        scheduleAutoHide();
        if (toolbarHidden) {
            super.showToolbar();

            final Animation animation = AnimationUtils.loadAnimation(this, R.anim.autohide_push_up_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toolbarLayout.clearAnimation();
                    setControlsEnabled(true);
                    toolbarHidden = false;
                    if (ptzTouchActive && controlsHidden && (ptzMode == MainApplication.PtzControlMode.BUTTONS)) {
                        showPtzControls();
                    }
                }
            });
            toolbarLayout.setVisibility(View.VISIBLE);
            toolbarLayout.startAnimation(animation);
        }
    }

    @Override
    void hideToolbar() {
        // Hiding is skipped entirely while the push-to-talk icon reports isTooSoon.
        if (((PushToTalkIcon)findViewById(R.id.item_push_to_talk)).isTooSoon()) {
            return;
        }
        // This branch hides the toolbar, and the flag goes back to true once the slide-out
        // animation ends.
        if (!toolbarHidden) {
            // If the PTZ controls are on screen, they fade out first, and hideToolbar runs again
            // on the UI thread after 700 ms. If the fade has ended by then, controlsHidden is true
            // and that call takes the other branch; otherwise it waits again.
            if (ptzTouchActive && !controlsHidden) {
                hidePtzControls();
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideToolbar();
                            }
                        });
                    }
                }, 700);
            } else {
                super.hideToolbar();

                final Animation animation = AnimationUtils.loadAnimation(this, R.anim.autohide_push_down_out);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toolbarLayout.clearAnimation();
                        toolbarLayout.setVisibility(View.GONE);
                        toolbarHidden = true;
                    }
                });
                // Controls are disabled when the slide-out starts, so the toolbar buttons can't be
                // pressed while the toolbar slides away.
                setControlsEnabled(false);
                toolbarLayout.startAnimation(animation);
            }
        }
    }

    /**
     * Returns false, leaving long clicks unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {
        return false;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    private void bindClickListener(int buttonId) {
        View view = findViewById(buttonId);
        if (view != null) {
            view.setOnClickListener(this);
        }
    }

    /**
     * Shows the sorted preset names in a dialog when any have been fetched. Choosing one sends
     * that name on a worker thread and releases the menu lock, and cancelling goes to
     * CancelListener.
     */
    private void showPtzPresets() {
        if (ptzPresetNames.length > 0) {
            if (acquireMenuLock()) {
                DialogUtils.createAlertBuilder(this, 4)
                        .setTitle(R.string.menu_ptz_presets)
                        .setItems(ptzPresetNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Thread t = new Thread("Send PTZ Preset command") {
                                    @Override
                                    public void run() {
                                        getMainApp().sendSelection(videoId, ptzPresetNames[which]);
                                    }
                                };
                                t.start();
                                releaseMenuLock();
                            }
                        })
                        .setOnCancelListener(new CancelListener())
                        .show();
            }
        } else {
            DialogUtils.makeToastFromResource(this, R.string.msg_no_ptz_presets, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws a white plus at the display centre, with each arm 1.5 percent of the display width. A
     * 1080x1920 display puts the centre at (540, 960) with arms of 540*2*0.015 = 16.2 pixels, so
     * each line is about 32 pixels long.
     */
    private class CrosshairView extends View {

        Paint paint = new Paint();

        public CrosshairView(Context context) {
            super(context);
            paint.setColor(Color.WHITE);
        }

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            Point size = getDisplaySize();
            float centerX = (float) (size.x / 2);
            float centerY = (float) (size.y / 2);
            float cursorLength = centerX * 2 * 0.015F;

            canvas.drawLine(centerX - cursorLength, centerY, centerX + cursorLength, centerY, paint);
            canvas.drawLine(centerX, centerY - cursorLength, centerX, centerY + cursorLength, paint);
        }
    }

    /**
     * Resumes the player only when it reports idle and tells the icon whether it did.
     */
    @Override
    public boolean canTurnAudioOn() {

        if (audioController.isIdle()) {
            audioController.resume();
            return true;
        }
        return false;
    }

    /**
     * Stops the player under the same idle check and reports whether it did.
     */
    @Override
    public boolean canTurnAudioOff() {
        if (audioController.isIdle()) {
            audioController.stop();
            return true;
        }
        return false;
    }

    /**
     * On the UI thread, shows the message if there is one and always resets the icon to off.
     */
    @Override
    public void onAudioError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    DialogUtils.makeToast(FullScreenActivity.this, message, Toast.LENGTH_LONG).show();
                }
                audioIcon.setAudioState(false);
            }
        });
    }

    /**
     * Once requestSent is true, later calls do nothing here. On the first call the placeholder is
     * released, and the stream is stopped and requested again only when PlaybackManager is active.
     */
    private void startLiveVideo() {
        if (PlaybackManager.getSession() != null && getMainApp().isDebugBuild() && PlaybackManager.getSession().isEnabled()) {
            if (!requestSent) {
                requestSent = true;
                placeholderHolder.release();
                if (PlaybackManager.isActive()) {
                    stopVideoStream();
                    requestVideoStream();
                }
            }
        }
    }

    /**
     * Returns true after stopping the frame's channel when an H264 frame arrives after requestSent
     * is set. onMessage then skips its own handling of that frame.
     */
    private boolean tryForwardFrame(FrameMessage2 message) {
        if (requestSent && message.getCodec() != null && message.getCodec().equals("H264")) {
            // once the request is sent, H264 frames are no longer decoded here
            getMainApp().stopVideoChannel(message.getChannelId());
            return true;
        }
        return false;
    }

    /**
     * Counts frames without a codec in a row. Reaching maxFailedFrames, which is 4, calls
     * retryLiveVideo, and any frame with a codec resets the count.
     */
    private int failedFrameCount = 0;
    private final int maxFailedFrames = 4;

    /**
     * Each message first updates PTZ availability on the UI thread: the error flag disables PTZ,
     * the playing flag enables it, and neither flag leaves it as it is. The base class then
     * handles the message. Before the live request on the debug placeholder path, H264 payloads
     * are rendered and any other codec switches to live video at once.
     */
    @Override
    public void onMessage(final FrameMessage2 message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (message != null && message.status != null) {
                    int stateFlags = message.status.getFlags();

                    if ((stateFlags & VideoImageView.STATE_ERROR) == VideoImageView.STATE_ERROR) {
                        updatePtzControls(false);
                    } else if ((stateFlags & VideoImageView.STATE_PLAYING) == VideoImageView.STATE_PLAYING) {
                        updatePtzControls(true);
                    }
                }
            }
        });

        super.onMessage(message);

        if (tryForwardFrame(message)) return;

        if (PlaybackManager.getSession() != null && getMainApp().isDebugBuild() && PlaybackManager.getSession().isEnabled()) {

            if (message != null && !requestSent) {
                if (message.getCodec() != null) {
                    failedFrameCount = 0;
                    if (message.getCodec().equals("H264")) {
                        try {
                            if (placeholderHolder != null && message.getPayload() != null) {

                                placeholderHolder.render(message.getPayload());
                            }
                        } catch (Exception e) {
                            // Render failures are only logged, so later frames are still rendered.
                            Log.d(getClass().getSimpleName(), e.getMessage());
                        }
                    } else {
                        retryLiveVideo();
                    }
                } else {
                    failedFrameCount++;

                    if (failedFrameCount >= maxFailedFrames) {
                        retryLiveVideo();
                    }
                }
            }
        }
    }

    /**
     * The parameter shadows the ptzSupported field and is only passed on.
     */
    private void updatePtzControls(boolean ptzSupported) {
        setPtzEnabled(ptzSupported);
    }

    /**
     * Acts only when the state changes. Disabling dims the three buttons to half opacity, restarts
     * auto-hide and leaves touch mode. Enabling restores full opacity. In both cases the enabled
     * state and ptzEnabled follow.
     */
    private void setPtzEnabled(boolean enabled) {
        if (ptzEnabled != enabled) {
            if (enabled) {
                screenshotButton.setAlpha(1f);
                ptzButton.setAlpha(1f);
                ptzPresetsButton.setAlpha(1f);
            } else {
                screenshotButton.setAlpha(0.5f);
                ptzButton.setAlpha(0.5f);
                ptzPresetsButton.setAlpha(0.5f);

                scheduleAutoHide();
                exitPtzTouchMode();
            }

            screenshotButton.setEnabled(enabled);
            ptzButton.setEnabled(enabled);
            ptzPresetsButton.setEnabled(enabled);
            ptzEnabled = enabled;
        }
    }

    /**
     * Only delegates, so startLiveVideo's requestSent check limits how often this acts.
     */
    @Override
    public void retryLiveVideo() {
        startLiveVideo();
    }

    @Override
    protected void saveScreenshot() {

        // From Android M on, the screenshot is saved only if storage write permission is already
        // granted. Otherwise the permission is requested with code 126 (125 is the microphone's)
        // and nothing is saved in this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                super.saveScreenshot();
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 126);
            }
        } else {
            super.saveScreenshot();
        }
    }
}
