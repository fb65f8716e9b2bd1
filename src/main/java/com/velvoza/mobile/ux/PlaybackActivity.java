/*
 * Plays back recorded video for one camera. The screen has transport buttons, a date/time label
 * that opens a seek dialog, a small live-view picture of the same camera and an audio icon with a
 * source popup. Clicks and dialogs update the local playing, playingForward and frameStepMode
 * flags, then send commands to the app on background threads: a signed speed from changeSpeed, or
 * a named seek method from seekTo. Incoming frames reach onMessage, which updates currentTime,
 * asks for a hi-res thumbnail while paused and turns playback flags into status codes for
 * VideoStreamListener. That listener can be called from worker threads, so it posts every view
 * change with runOnUiThread. rebuildButtons re-inflates the controls and re-fetches every button
 * field, so it must run again after any orientation change before those fields are used.
 */
package com.velvoza.mobile.ux;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velvoza.mobile.AudioPlayer.AudioIcon;
import com.velvoza.mobile.AudioPlayer.AudioIconCallback;
import com.velvoza.mobile.AudioPlayer.AudioListener;
import com.velvoza.mobile.AudioPlayer.AudioSource;
import com.velvoza.mobile.AudioPlayer.ExoPlayerAudio;
import com.velvoza.mobile.AudioPlayer.PlaybackAudioIcon;
import com.velvoza.mobile.AudioPlayer.PlayerControl;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ThumbnailLoader;
import com.velvoza.mobile.video.AbstractZoomHelper;
import com.velvoza.mobile.video.CustomImageView;
import com.velvoza.mobile.video.SizeChangedListener;
import com.velvoza.mobile.video.VideoImageView;
import com.velvoza.xpmobilesdk.communication.CameraVideoStream;
import com.velvoza.xpmobilesdk.communication.FrameMessage2;
import kotlin.Triple;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Playback screen. It is its own touch listener for the date/time label, the audio listener and
 * icon callback for the audio controller and icon, the thumbnail listener for hi-res stills, and
 * the size listener for the live-view image.
 */
public class PlaybackActivity extends AbstractVideoActivity implements
    View.OnTouchListener,
    AudioListener,
    AudioIconCallback, ThumbnailLoader.ThumbnailListener, SizeChangedListener {

    private static final String TAG2 = "PlaybackActivity";

    /**
     * These views are bound to click handling on each rebuild and are enabled or disabled together
     * in setControlsEnabled. linearLayout is the time/date area that opens the seek dialog.
     */
    private static final int[] buttonIds =
        { R.id.button_playForward, R.id.button_playBackward,
            R.id.button_seekForward, R.id.button_seekBackward,
            R.id.button_playSpeed, R.id.button_screenShot, R.id.linearLayout };

        /**
         * Speed magnitude picked in the speed dialog. In this class it is only assigned 1.0 or a
         * value from indexToSpeed, so it is positive. Direction is applied by passing
         * -playbackSpeed to setPlaybackSpeed.
         */
        protected double playbackSpeed = 1.0;
        /**
         * Direction of the last non-zero speed. changeSpeed keeps it; a speed of 0 leaves it
         * unchanged. onPause resets it to true.
         */
        private boolean playingForward = true;
        /**
         * True while a non-zero speed is in effect. changeSpeed, handleStreamResponse and
         * onStreamStopped set it, and the button icons are chosen from it.
         */
        private boolean playing = false;
        private LinearLayout timeDateLayout = null;
        private ImageButton screenShotButton = null;
        protected ImageButton playBackwardButton = null;
        protected ImageButton playForwardButton = null;
        protected Button playSpeedButton = null;
        protected ImageButton seekBackwardButton = null;
        protected ImageButton seekForwardButton = null;  

        /**
         * Id of the live-view stream returned by requestScaledVideoStream. stopVideoStream uses it
         * to stop that stream.
         */
        private String liveViewVideoId = null;
        private LinearLayout liveViewContainer = null;
        private LinearLayout liveViewParent = null;
        /**
         * Which top corner holds the live-view box. Flings change it, and the double-tap exit
         * animation picks its side from it.
         */
        private boolean liveViewOnLeft = true;
        protected boolean liveViewVisible = true;
        /**
         * Timestamp of the last frame message. The seek dialog treats it as milliseconds, and
         * requestVideoStream uses it as the start time of a new stream when it is above 0.
         */
        protected long currentTime = 0;
        /**
         * Position to return to when the stream reports status 1. seekTo sets it for time-based
         * modes, onMessage sets it on every positive current time, and the listener clears it to 0
         * after re-seeking.
         */
        private long pendingSeekTime = 0;
        private ControlHandler controlHandler = null;
        private int liveViewMaxWidth = 0;
        private int liveViewMaxHeight = 0;
        private CameraVideoStream liveViewStream;
        private VideoImageView liveViewImage;
        private TextView liveViewErrorText;
        private View liveViewLayout;
        private View titleBar;
        private boolean hasSequences = false;
        private boolean canExport = false;
        /**
         * Becomes true once the user seeks or changes speed. reopenWithState then starts the next
         * camera at the current time instead of the intent's original start time.
         */
        private boolean seekRequested;
        private boolean controlsEnabled = true;
        /**
         * Target of a seek asked for by the export screen, or -1 when none is pending. onMessage
         * resets it to -1 when a frame with exactly that timestamp arrives.
         */
        private long exportSeekTime = -1;
        /**
         * Boxed, so it is null until onCreate sets it to true. getFrameStepMode can return that
         * null.
         */
        private Boolean frameStepMode = null;
        /**
         * Makes initLiveView run only once, whether it is called from onCreate or from
         * onLayoutChange.
         */
        private boolean liveViewInitialized = false;
        /**
         * Set when the stream flags report no recordings. While it is set, setControlsEnabled
         * forces the controls off and the export menu item stays disabled.
         */
        private boolean noRecordings = false;
        private SourcePopup speedPopup = null;
        private PlaybackAudioIcon audioIcon = null;
        protected PlayerControl audioController = null;
        private ProgressBar audioLoadingBar;
        private SourcePopup audioSourcePopup = null;
        /**
         * Audio popup rows keyed by label. Insertion order is the row order. Each value holds the
         * icon, whether the row is usable, and its content description.
         */
        private LinkedHashMap<String, Triple<Drawable, Boolean, String>> audioSourceEntries  = new LinkedHashMap<>();
        /**
         * Static, so the selected source index is shared by every instance of this activity.
         * updateAudioSources and resetAudioSource set it to 3.
         */
        private static int audioSource = 0;
        private AudioSource microphoneSource;
        private AudioSource speakerSource;
        /**
         * Timestamp passed to the last hi-res thumbnail request, or -1 when none is wanted.
         * onThumbnailLoaded ignores any reply whose timestamp does not match.
         */
        private long thumbnailRequestTime = -1;
        private GestureDetector gestureDetector;
        private View.OnTouchListener liveViewTouchListener;
        protected View controlsView;
        private ThumbnailLoader thumbnailRequester;
        /**
         * Appended to a popup row's content description when the matching source lacks rights.
         */
        private String deniedSuffix = "_denied";

        /**
         * Runs on its own thread because sendVideoRegion goes to the app. When paused, it also
         * sends a Time seek to getCurrentTime(), so the region change is followed by a seek to the
         * frame already shown.
         */
        @Override
        public void changeStreamParams(final int x, final int y, final int width,
                                       final int height, final int scale, final int quality) {
            new Thread("Request new frame for playback") {
                @Override
                public void run() {
                    PlaybackActivity.this.getMainApp().sendVideoRegion(videoId, x, y, width, height, scale, quality);
                    if (!playing) {
                        seekTo(4, getCurrentTime());
                    }
                }
            }.start();
        }

        /** Called when the activity is first created. */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            Logger.error(TAG2, "onCreate in PlaybackActivity");

            // isLive, layoutId, menuId and clientName are assigned before super.onCreate, so any
            // use of them during the base class's creation sees these values.
            isLive = false;
            layoutId = R.layout.playback;
            menuId = R.menu.menu_playback;
            clientName = "pbva";

            super.onCreate(savedInstanceState);

            videoView = (CustomImageView)findViewById(R.id.imageView1);
            videoView.setVideoActivity(this);
            videoView.setOnClickListener(this);
            animateSlideIn(videoView);

            // The screen always opens paused, with the seek buttons acting as frame steps.
            frameStepMode = true;

            // Missing extra gives 0. requestVideoStream then adds no Time parameter, because it
            // only adds one when the time is above 0.
            currentTime = Long.valueOf(getIntent().getLongExtra("CameraStartTime", 0));
            // A stored thumbnail, scaled to the camera size, is shown at once so the view is not
            // empty before the first frame. Any error while scaling or setting it is ignored, and
            // the loaded bitmap is recycled afterwards.
            Bitmap dcImage = getMainApp().loadThumbnail(cameraId);
            if (dcImage != null) {
                try {
                    videoView.setFrame(Bitmap.createScaledBitmap(dcImage, cameraWidth, cameraHeight, false), null);
                } catch(Throwable e) {}
                dcImage.recycle();
            }

            int orientation = getResources().getConfiguration().orientation;

            // Runs before the audio setup below. audioIcon is still null here, so the icon state
            // restored inside rebuildButtons falls back to its defaults. audioLoadingBar is set
            // here before the busy listener below can use it.
            rebuildButtons(orientation);

            if(!getIntent().getBooleanExtra("VisibleLiveView", true)) {
                liveViewVisible = false;
            }
            // If the display size is not known yet, onLayoutChange builds the live view later from
            // the laid-out size.
            if(hasDisplaySize()) {
                initLiveView(orientation, displayWidth, displayHeight);
            }

            if (thumbnailRequester == null) {
                thumbnailRequester = new ThumbnailLoader(this);
                thumbnailRequester.addListener(this);
            }

            // The icon stays hidden unless a microphone or speaker source below has devices.
            audioIcon = (PlaybackAudioIcon) findViewById(R.id.item_sound);
            audioIcon.setVisibility(View.GONE);
            audioIcon.setCallbackContext(this);

            // Audio is set up only when the session supports audio in either direction.
            // updateAudioSources relies on both sources existing, which is only guaranteed inside
            // this block.
            if(getMainApp().getSession() != null &&
                (getMainApp().getSession().supportsIncomingAudio() || getMainApp().getSession().supportsOutgoingAudio())) {
                microphoneSource = new AudioSource(getMainApp().getMicrophone(cameraId));
                speakerSource = new AudioSource(getMainApp().getSpeaker(cameraId));

                    // A microphone with devices shows the icon, marks it as lacking rights if
                    // needed, creates the controller on first use and becomes the primary source.
                    if(!(microphoneSource == null || microphoneSource.getDevices().isEmpty())){
                        audioIcon.setVisibility(View.VISIBLE);
                        if(! microphoneSource.hasRights())
                            audioIcon.setIconState(AudioIcon.IconState.INSUFFICIENT_RIGHTS_STATE);
                        if(audioController == null)
                            audioController = new ExoPlayerAudio(null,this);
                        audioController.setPrimarySource(microphoneSource);
                    }

                    // A speaker with devices becomes the secondary source. It sets the
                    // insufficient-rights state only when the microphone lacks rights too, so one
                    // usable source keeps the icon usable.
                    if(!(speakerSource == null || speakerSource.getDevices().isEmpty())){
                        audioIcon.setVisibility(View.VISIBLE);
                        if(! speakerSource.hasRights()) {
                            if (microphoneSource != null && !microphoneSource.hasRights()) {
                                audioIcon.setIconState(AudioIcon.IconState.INSUFFICIENT_RIGHTS_STATE);
                            }
                        }
                        if(audioController == null)
                            audioController = new ExoPlayerAudio(null,this);
                        audioController.setSecondarySource(speakerSource);
                    }

                if(audioController != null) {
                     // While the controller is busy, the icon is swapped for the progress bar. The
                     // swap is posted to the UI thread because the busy callback may come from
                     // another thread.
                     audioController.setBusyListener(new PlayerControl.BusyListener() {
                        @Override
                        public void onBusyChanged (final boolean busy){
                                 PlaybackActivity.this.runOnUiThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         if (busy) {
                                             audioIcon.setVisibility(View.GONE);
                                             audioLoadingBar.setVisibility(View.VISIBLE);
                                         }
                                         else {
                                             audioIcon.setVisibility(View.VISIBLE);
                                             audioLoadingBar.setVisibility(View.GONE);
                                         }
                                     }
                                 });
                            }
                    });

                    // Fills audioSourceEntries once. showAudioSourcePopup builds the popup from
                    // these entries later.
                    updateAudioSources();
                }
            }

        }

        // On destroy we remove our listener
        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Stops this activity from getting thumbnail callbacks after it is destroyed.
            if (thumbnailRequester != null) {
                thumbnailRequester.removeListener(this);
            }
        }

        // Overrides of Activity lifecycle
        @Override
        public void onPause() {
            // Closes the audio popup and stops audio before the activity leaves the foreground.
            if (audioSourcePopup != null && audioSourcePopup.isShowing())
                audioSourcePopup.dismiss();
            if(audioController != null)
                audioController.cancel();
            // With callback null, status reports from background threads, such as the live-view
            // request, are no longer delivered. onResume installs a new listener.
            callback = null;
            // Direction and frame-step mode go back to their starting values. The playing flag is
            // left unchanged.
            playingForward = true;
            frameStepMode=true;
            if (liveViewStream != null) {
                // Stopping the live view here means it has to be requested again later, which
                // requestVideoStream and onRequestPermissionsResult do.
                liveViewStream.stopStream();
            }

            super.onPause();
        }

        @Override
        public void onResume() {
            // Video visibility is refreshed before super.onResume, and a fresh status listener is
            // installed after it.
            refreshVideoVisibility();

            super.onResume();
            callback = new VideoStreamListener();
            scheduleAutoHide();

            syncAudioIcon();
        }

        /**
         * Matches the icon to the playback state. When playing with audio switched on,
         * canTurnAudioOn is called; it also starts audio if the controller is idle. If that
         * returns false, the icon is set to off. When paused, the icon is disabled.
         */
        private void syncAudioIcon() {
            if(isPlaying()) {
                if(audioIcon.getAudioState()) {
                    if (canTurnAudioOn()) {
                        audioIcon.setAudioStateExplicitly(true);
                    } else {
                        audioIcon.setAudioStateExplicitly(false);
                    }
                }
            } else {
                // Not playing, so there is no audio
                audioIcon.setIconState(AudioIcon.IconState.DISABLED_STATE);
            }
        }

        @Override
        protected void requestVideoStream() {
            // When stream requests are disabled, neither the playback nor the live-view stream is
            // requested.
            if (!streamRequestsDisabled) {

                // We should save the position now, before the stream request copies requestParams

                if (playingForward) {
                    long currentTime = getCurrentTime();

                    Logger.debug(TAG2, "startVideo at time " + currentTime);

                    // A current time of 0 adds no parameter. If playback was running, speed 0 is
                    // sent and the buttons are rebuilt, so the new stream starts paused with
                    // paused icons.
                    if (currentTime > 0) {
                        if (requestParams == null) {
                            requestParams = new HashMap<>();
                        }

                        requestParams.put("Time", Long.toString(currentTime));
                        if (playing) {
                            setPlaybackSpeed(0.0);
                            rebuildButtons(getResources().getConfiguration().orientation);
                        }
                    }
                }
                super.requestVideoStream();
                // The InvestigationCameraPreviewActivity subclass gets no live-view stream.
                if(!(this instanceof InvestigationCameraPreviewActivity)) {
                    requestLiveViewStream();
                }
            }
        }

        protected void initLiveView(final int buildForOrientation, int width, int height) {
            if(!liveViewInitialized) {
                liveViewInitialized = true;
                // The box is limited to 30% of the screen. In portrait, the width limit is based
                // on the height. Example: portrait 1080x1920 gives a 576 limit for both width and
                // height; landscape 1920x1080 gives a width limit of 576 and a height limit of
                // 324.
                liveViewMaxWidth = (int)((buildForOrientation==Configuration.ORIENTATION_PORTRAIT ? height : width)*0.3);
                liveViewMaxHeight = (int)(height*0.3);
                liveViewContainer = (LinearLayout)findViewById(R.id.playback_liveView);
                // Clearing first keeps the inflate below from adding a second copy of the
                // live-view layout.
                liveViewContainer.removeAllViews();

                liveViewContainer.setVisibility(liveViewVisible ? View.VISIBLE : View.GONE);

                // With a non-null root, LayoutInflater.inflate attaches the layout and returns the
                // root. So liveViewLayout is the container itself, and clicks on it reach onClick
                // with the playback_liveView id.
                liveViewLayout = getLayoutInflater().inflate(R.layout.playback_liveview, liveViewContainer);
                liveViewLayout.setOnClickListener(this);

                // Top-left placement matches the starting value true of liveViewOnLeft. Flings
                // move the box between the two top corners.
                liveViewContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
                liveViewContainer.bringToFront();

                liveViewImage = (VideoImageView)liveViewLayout.findViewById(R.id.playback_liveview_image);
                liveViewImage.setPipCallback(this);
                liveViewImage.setAdjustViewBounds(true);

                ImageView liveView_motion = (ImageView) liveViewLayout.findViewById(R.id.liveview_motion);
                ImageView liveView_recording = (ImageView) liveViewLayout.findViewById(R.id.liveview_recording);
                liveViewErrorText = (TextView) liveViewLayout.findViewById(R.id.playback_liveView_error_text);
                liveViewImage.setViews(this, liveView_motion, liveView_recording, null,liveViewErrorText);
                liveViewImage.setVisibility(View.VISIBLE);

                titleBar = liveViewLayout.findViewById(R.id.title_bar);

                controlHandler = new ControlHandler();
                gestureDetector = new GestureDetector(new FlingGestureListener());
                // Touches are consumed only when the detector recognises them, such as a fling.
                // Other touches fall through, so taps still reach onClick for the double-tap exit.
                liveViewTouchListener = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (gestureDetector.onTouchEvent(event)) {
                            return true;
                        }
                        return false;
                    }
                };
                liveViewLayout.setOnTouchListener(liveViewTouchListener);
            }
        }

        protected void requestLiveViewStream() {
            // Runs on its own thread because the stream request and channel lookup go to the app.
            liveViewImage = (VideoImageView)findViewById(R.id.playback_liveview_image);
            new Thread("Request LiveView stream") {
                @Override
                public void run() {
                    int requestImageHeight = liveViewMaxHeight;
                    int requestImageWidth = liveViewMaxWidth;

                    // Keeps the camera's aspect ratio inside the live-view limits. Example: a
                    // 1920x1080 camera with 576x324 limits gives ratio 0.5625 and a height of
                    // 576*0.5625 = 324, which fits. A 1080x1920 camera gives 1024, so the height
                    // is capped at 576 and the width becomes 576/1.777 = 324.
                    if(cameraWidth != 0 && cameraHeight != 0) {
                        float videoRatio = (float)cameraHeight/(float)cameraWidth;
                        requestImageHeight = (int)(liveViewMaxWidth * videoRatio);

                        if(requestImageHeight > liveViewMaxHeight) {
                            requestImageHeight = liveViewMaxHeight;
                            requestImageWidth = (int)(requestImageHeight / videoRatio);
                        }
                    }

                    HashMap<String, Object> map = PlaybackActivity.this.getMainApp().requestScaledVideoStream(
                        cameraId, null, requestImageWidth, requestImageHeight, "Live",
                        false, ", lv");

                    // With no reply map, liveViewVideoId keeps its earlier value, which may be
                    // null, and the channel lookup below uses that.
                    if(map != null) {
                        liveViewVideoId = (String)map.get("VideoId");
                    }

                    liveViewStream = PlaybackActivity.this.getMainApp().getVideoChannel(liveViewVideoId);
                    if(liveViewStream == null) {
                        Log.e(TAG2, "Live Video Thread has not been created!!!");
                        // The status reported when no channel exists is 52, or 56 when the reply's
                        // ErrorCode is 25. The listener shows the camera-not-available text for 52
                        // and the insufficient-rights text for 56.
                        int error = 52;
                        if(callback != null) {
                            if (map != null) {
                                Integer errCode = (Integer)map.get("ErrorCode");

                                if (errCode != null && errCode.intValue() == 25)
                                    error = 56;
                            }

                            callback.onStreamStatus(error);
                        }
                    }
                    else {
                        // The image view is attached to the channel on the UI thread. Status 51
                        // makes the listener refresh the live-view container.
                        PlaybackActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                liveViewStream.setImageView(liveViewImage);
                                liveViewImage.setVisibility(View.VISIBLE);
                            }
                        });
                        if(callback != null) {
                            callback.onStreamStatus(51);
                        }
                    }
                }
            }.start();
        }

        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            super.onPrepareOptionsMenu(menu);

            MenuItem item = menu.findItem(R.id.item_playback_toggle_pip);
            if(item != null) {
                // The menu title always offers the opposite of the current live-view state.
                item.setTitle(liveViewVisible ? R.string.menu_playback_hide_pip : R.string.menu_playback_show_pip);
            }

            MenuItem export = menu.findItem(R.id.item_export);

            // Export is enabled only once a playback stream id exists and the stream has not
            // reported that there are no recordings.
            if(videoId != null && !noRecordings) {
                if(export != null)
                    export.setEnabled(true);
            } else {
                if(export != null) export.setEnabled(false);
            }
            return true;
        }


        /** Creates the options menu. */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            super.onCreateOptionsMenu(menu);
            MenuItem recenthist = menu.findItem(R.id.item_recent_history);
            // hasSequences and canExport come from the stream info on status 1. The listener
            // invalidates the menu when they change, so these checks run again.
            if (recenthist != null) recenthist.setEnabled(hasSequences);
            MenuItem export = menu.findItem(R.id.item_export);
            if (export != null && getMainApp().getSession() != null)
                export.setVisible(getMainApp().getSession().supportsExports()
                    || (getMainApp().getSession().supportsInvestigations() && canExport));

            return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handle item selection
            switch (item.getItemId()) {
                case R.id.item_playback_toggle_pip:
                    // Shows or hides the box first and then flips the flag, so the flag always
                    // matches what is on screen when the menu title is rebuilt.
                    if(liveViewVisible) {
                        hideLiveView();
                    } else {
                        showLiveView();
                    }
                    liveViewVisible = !liveViewVisible;
                    invalidateOptionsMenu();
                    break;
                case R.id.item_recent_history:
                    showRecentHistory();
                    break;
                case R.id.item_export: {
                    // If the menu lock cannot be taken, the export screen is not opened. Request
                    // code 1 is matched in onActivityResult.
                    if (!acquireMenuLock()) break;
                    Intent i = new Intent(this, com.velvoza.mobile.ux.CreateInvestigationActivity.class);
                    i.putExtra("CameraName", cameraName);
                    i.putExtra("CameraId", cameraId);
                    i.putExtra("ExportSeekTime", getCurrentTime());
                    startActivityForResult(i, 1);
                }
                break;
                default:
                    return super.onOptionsItemSelected(item);
            }
            return true;
        }

        private void showRecentHistory()
        {
            // Request code 0 brings the chosen timestamp back to onActivityResult.
            if (!acquireMenuLock()) return;

            Intent intent = new Intent(this, com.velvoza.mobile.ux.RecentHistoryDialog.class);

            intent.putExtra("CameraID", cameraId);

            startActivityForResult(intent, 0);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // A picked history timestamp above 0 becomes a Time seek and counts as a user seek for
            // reopenWithState.
            if (requestCode == 0 && resultCode == android.app.Activity.RESULT_OK) {
                long retval = intent.getLongExtra("Timestamp", 0);
                if (retval > 0) {
                    seekRequested = true;
                    seekTo(4, retval);
                }
            } else if (requestCode == 1 && resultCode == 1) {
                if (intent != null) {
                    long seekRet = intent.getLongExtra("ExportSeekTime", -1);
                    if (seekRet != -1 && seekRet != getCurrentTime()) {
                        exportSeekTime = seekRet;
                        seekTo(4, exportSeekTime);
                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }

        /**
         * Rebuilds the transport controls for the given orientation. It re-fetches every button
         * field, restores icons from the playing state and carries the audio icon's state over, so
         * it can run again after a configuration change.
         */
        protected void rebuildButtons(final int orientation) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.playbackButtons);
            layout.removeAllViews();

            LayoutInflater inflater = getLayoutInflater();
            controlsView = null;

            // Portrait and landscape use different control layouts. controlsView is the
            // playbackButtons layout, which inflate returns because the layout is attached to it.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                  controlsView = inflater.inflate(R.layout.playback_port, layout);
            }
            else  {
               controlsView = inflater.inflate(R.layout.playback_land, layout);
            }

                // bindClickListener skips ids missing from one of the two layouts.
                for (int id: buttonIds) {
                    bindClickListener(controlsView, id);
                }

            timeDateLayout = (LinearLayout) findViewById(R.id.linearLayout);
            timeDateLayout.setOnClickListener(this);
            // The touch listener only recolours the labels and returns false, so the click still
            // opens the seek dialog.
            timeDateLayout.setOnTouchListener(this);

            screenShotButton = (ImageButton) findViewById(R.id.button_screenShot);
            screenShotButton.setOnClickListener(this);

            playBackwardButton = (ImageButton) findViewById(R.id.button_playBackward);
            playForwardButton = (ImageButton) findViewById(R.id.button_playForward);

            seekBackwardButton = (ImageButton) findViewById(R.id.button_seekBackward);
            seekForwardButton = (ImageButton) findViewById(R.id.button_seekForward);

            audioLoadingBar = (ProgressBar)findViewById(R.id.audio_loading);

            // Icons follow the state. While playing, the active direction shows a pause icon and
            // the seek buttons jump. While paused, both play buttons show play and the seek
            // buttons step by single frames.
            if (playing) {
                if (playingForward) {
                    playForwardButton.setImageResource(R.drawable.ic_pauseplay_selector);
                    playBackwardButton.setImageResource(R.drawable.ic_back_selector);
                }
                else {
                        playForwardButton.setImageResource(R.drawable.ic_play_selector);
                        playBackwardButton.setImageResource(R.drawable.ic_pauseback_selector);
                    }
                    seekBackwardButton.setImageResource(R.drawable.ic_jumpback_selector);
                    seekForwardButton.setImageResource(R.drawable.ic_jumpto_selector);
                } else {
                    playForwardButton.setImageResource(R.drawable.ic_play_selector);
                    playBackwardButton.setImageResource(R.drawable.ic_back_selector);

                    seekBackwardButton.setImageResource(R.drawable.ic_framestepback_selector);
                    seekForwardButton.setImageResource(R.drawable.ic_framestepforward_selector);
                }

            playSpeedButton = (Button) findViewById(R.id.button_playSpeed);
            updateSpeedLabel();
            timeView = (TextView) findViewById(R.id.playBack_Time);
            dateView = (TextView) findViewById(R.id.playBack_Date);

            // The old icon's state is read before the new one is looked up. Without an old icon,
            // it defaults to disabled, off, clickable and invisible.
            AudioIcon.IconState iconState = AudioIcon.IconState.DISABLED_STATE;
            boolean audioState = false;
            boolean theClickable = true;
            int visibility = View.INVISIBLE;
            PlaybackAudioIcon theAudioIcon = this.audioIcon;
            if( theAudioIcon != null) {
                audioState = theAudioIcon.getAudioState();
                theClickable = theAudioIcon.isClickable();
                iconState = theAudioIcon.getIconState();
                visibility = theAudioIcon.getVisibility();
            }
            this.audioIcon = (PlaybackAudioIcon) findViewById(R.id.item_sound);
            if (audioIcon != null) {
                // An enabled icon only needs its on/off audio state restored; any other state is
                // restored directly.
                if (iconState != AudioIcon.IconState.ENABLED_STATE)
                    audioIcon.setIconState(iconState);
                else
                    audioIcon.setAudioStateExplicitly(audioState);
                audioIcon.setClickable(theClickable);
                audioIcon.setCallbackContext(this);
                audioIcon.setVisibility(visibility);
               audioIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup opens only in the enabled state. It is built on first use from
                        // audioSourceEntries and then reused.
                        if(audioIcon.getIconState() == AudioIcon.IconState.ENABLED_STATE) {
                            if(audioSourcePopup == null)
                                showAudioSourcePopup();
                            audioSourcePopup.showBelow(audioIcon);
                        }
                    }
                });
        }

        // Shows the stored position on the freshly inflated time and date labels.
        updateTimeDisplay(currentTime);
    }

        private void updateSpeedLabel() {
            if (playSpeedButton == null) return;
            // The label comes from the same string array the speed dialog lists. Example: speed
            // 2.0 gives index 3, the fourth entry.
            String[] values = getResources().getStringArray(R.array.playback_speed_options);
            int speedIndex = speedToIndex(playbackSpeed);
            String speedText = values[speedIndex];
            playSpeedButton.setText(speedText);
        }

        protected void bindClickListener(View parent, int id) {
            View view = parent.findViewById(id);
            if(view != null)
                view.setOnClickListener(this);
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // New views start enabled, so a disabled state is applied again after the rebuild. The
            // selected audio source is also passed to the icon again.
            rebuildButtons(newConfig.orientation);
            if (!controlsEnabled)
                setControlsEnabled(controlsEnabled);
            audioIcon.setSelectedAudioSource(audioSource);
            if(audioIcon.getIconState() == AudioIcon.IconState.ENABLED_STATE)
                audioIcon.refreshIcon();
            super.onConfigurationChanged(newConfig);

            invalidateOptionsMenu();
            // Any open audio-source or speed popup is closed after the layout changes.
            dismissPopups();
        }

        private void dismissPopups(){
            if (audioSourcePopup != null && audioSourcePopup.isShowing())
                audioSourcePopup.dismiss();
            if (speedPopup != null && speedPopup.isShowing())
                speedPopup.dismiss();
        }

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Builds the live view from the laid-out size when onCreate had no display size. The
            // base handler runs only when the size actually changed.
            if(! liveViewInitialized ) {
                int orientation = this.getResources().getConfiguration().orientation;
                initLiveView(orientation, right-left, bottom-top);
            }
            if(displayWidth != right - left || displayHeight != bottom - top) {
                super.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.getId() == R.id.linearLayout) {
                // The label colour changes while pressed and returns to #FFFFFF on release.
                // Returning false lets the click be handled normally.
                if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    timeView.setTextColor(Color.parseColor("#339ae5"));
                    dateView.setTextColor(Color.parseColor("#339ae5"));
                } else if (event != null && event.getAction() == MotionEvent.ACTION_UP) {
                    timeView.setTextColor(Color.parseColor("#FFFFFF"));
                    dateView.setTextColor(Color.parseColor("#FFFFFF"));
                }
            }
            return false;
        }

        @Override
        public void onClick(View v) {
            // setPlaybackSpeed changes playing on this thread, and handleStreamResponse runs at
            // once on the UI thread. So comparing with this snapshot at the end shows whether the
            // seek-button icons need swapping.
            boolean oldPlaying = this.playing;
            switch(v.getId()) {
                case R.id.linearLayout:
                    showSeekDialog();
                    break;
                case R.id.playback_liveView:
                    // A first tap posts message 0 with the double-tap timeout. A second tap while
                    // it is still queued removes it and sends message 1, which closes the
                    // activity. Message 0 does nothing when it fires; it only marks the waiting
                    // window.
                    if(controlHandler.hasMessages(0)) {
                        controlHandler.removeMessages(0);
                        controlHandler.sendEmptyMessage(1);
                    } else {
                        controlHandler.sendEmptyMessageDelayed(0, AbstractZoomHelper.DOUBLE_TAP_TIMEOUT);
                    }
                    break;

                case R.id.button_playBackward:
                    // Three cases: playing backward pauses; playing forward reverses at the same
                    // magnitude; paused starts backward playback.
                    if (playing) {
                        if (!playingForward) {
                            playBackwardButton.setImageResource(R.drawable.ic_back_selector);
                            setPlaybackSpeed(0.0);
                            break;
                        }
                        else {
                            setPlaybackSpeed(-playbackSpeed);
                            playForwardButton.setImageResource(R.drawable.ic_play_selector);
                            playBackwardButton.setImageResource(R.drawable.ic_pauseback_selector);
                            break;
                        }
                    }
                    else {
                        setPlaybackSpeed(-playbackSpeed);
                        playBackwardButton.setImageResource(R.drawable.ic_pauseback_selector);
                        break;
                    }
                case R.id.button_seekBackward:
                    // While playing, this jumps to the previous sequence and returns the screen to
                    // paused frame-step mode. While paused, it steps back one frame.
                    if (playing) {
                            seekTo(0, 0);
                            handleStreamResponse();
                    }
                    else {
                        seekTo(2, 0);
                    }
                    break;
                case R.id.button_playForward:
                    // Same three cases as the backward button: pause, reverse to forward, or start
                    // forward playback.
                    if (playing) {
                        if (playingForward) {
                            playForwardButton.setImageResource(R.drawable.ic_play_selector);
                            setPlaybackSpeed(0.0);
                            break;
                        }
                        else {
                            setPlaybackSpeed(playbackSpeed);
                            playBackwardButton.setImageResource(R.drawable.ic_back_selector);
                            playForwardButton.setImageResource(R.drawable.ic_pauseplay_selector);
                            break;
                        }
                    }
                    else {
                        setPlaybackSpeed(playbackSpeed);
                        playForwardButton.setImageResource(R.drawable.ic_pauseplay_selector);
                        break;
                    }
                case R.id.button_seekForward:
                    // While playing, this jumps to the next sequence, stops audio and returns to
                    // paused mode. While paused, it steps forward one frame.
                    if (this.playing) {
                        seekTo(1, 0);
                        if(audioController != null)
                            audioController.cancel();
                        handleStreamResponse();
                    }
                    else {
                        seekTo(3, 0);
                    }
                    break;
                case R.id.button_screenShot:
                    takeScreenshot();
                    break;
                case R.id.button_playSpeed:
                    showSpeedDialog();
                    break;
            }

        // Only the seek-button icons are updated here; the play buttons were set in their cases.
        if (oldPlaying != this.playing)
        {
            if(this.playing){
                seekBackwardButton.setImageResource(R.drawable.ic_jumpback_selector);
                seekForwardButton.setImageResource(R.drawable.ic_jumpto_selector);
            } else {
                seekBackwardButton.setImageResource(R.drawable.ic_framestepback_selector);
                seekForwardButton.setImageResource(R.drawable.ic_framestepforward_selector);
            }
         }
        }

    /**
     * Fills the audio popup rows in order: all sources, microphone, speaker, off. Rows are keyed
     * by label, so a repeated call overwrites existing rows instead of adding new ones. The
     * microphone, speaker and session must be non-null.
     */
    private void updateAudioSources() {
        boolean bothActive = microphoneSource.hasRights() && speakerSource.hasRights();
        boolean supportAll = getMainApp().getSession().supportsCommaSeparatedIds() && !microphoneSource.getDevices().isEmpty() && !speakerSource.getDevices().isEmpty() && getMainApp().getSession().supportsOutgoingAudio();

        // The all-sources row needs comma-separated id support, devices on both sources and
        // outgoing audio. It is usable only when both sources have rights.
        if(supportAll) { // All sources
            String text = getString(R.string.content_desc_audio_source_all);
            // The description starts with the denied suffix and is replaced by the plain text only
            // when rights allow use.
            StringBuilder description = new StringBuilder(text).append(deniedSuffix);
            Drawable srcAll;
            if(bothActive) {
                srcAll = getDrawable(R.drawable.ic_all_sources);
                description = new StringBuilder(text);
            } else {
                srcAll = getDrawable(R.drawable.ic_all_sources_disabled);
            }
            audioSourceEntries.put(getString(R.string.audio_source_all), new Triple<>(srcAll, bothActive,
                    description.toString()));
        }

        if(!microphoneSource.getDevices().isEmpty()) {
            String text = getString(R.string.content_desc_audio_source_microphone);
            StringBuilder description = new StringBuilder(text).append(deniedSuffix);
            Drawable srcMic;
            if(microphoneSource.hasRights()) {
                srcMic = getDrawable(R.drawable.ic_microphone);
                description = new StringBuilder(text);
            }
            else
                srcMic = getDrawable(R.drawable.ic_microphone_disabled);
            audioSourceEntries.put(getString(R.string.audio_source_microphone), new Triple<>(srcMic, microphoneSource.hasRights(),
                    description.toString()));
        }

        // The speaker row also needs the session to support outgoing audio.
        if(!speakerSource.getDevices().isEmpty() && getMainApp().getSession().supportsOutgoingAudio()) {
            String text = getString(R.string.content_desc_audio_source_speaker);
            StringBuilder description = new StringBuilder(text).append(deniedSuffix);
            Drawable srcSpeaker;
            if(speakerSource.hasRights()) {
                srcSpeaker = getDrawable(R.drawable.ic_camera_speaker);
                description = new StringBuilder(text);
            }
            else
                srcSpeaker = getDrawable(R.drawable.ic_camera_speaker_disabled);
            audioSourceEntries.put(getString(R.string.audio_source_speaker), new Triple<>(srcSpeaker, speakerSource.hasRights(),
                    description.toString()));
        }

        // Create Source Off option
        audioSourceEntries.put(getString(R.string.audio_off), new Triple<>(getDrawable(R.drawable.ic_audio_off),
                true, getString(R.string.content_desc_audio_off)));

        // The selection starts at index 3, the same index resetAudioSource uses.
        audioSource = 3;

    }

    private void showAudioSourcePopup(){

        // Builds the popup with the current selection. A click maps the row label back to an index
        // with parseAudioOption and always closes the popup. Reselecting the current index does
        // nothing.
        audioSourcePopup = new SourcePopup(this, audioSourceEntries).withSelectedIndex(audioSource).withLayoutRes(R.layout.popup_window_item)
                .withTitle(getString(R.string.audio_source_title)).withClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView textView = (TextView) view.findViewById(R.id.source_item_text);
                        int whichIndex = ViewHelpersKt.parseAudioOption(PlaybackActivity.this, textView.getText().toString());
                        if(audioSourcePopup.isShowing())
                            audioSourcePopup.dismiss();
                        if(audioSource == whichIndex)
                            return;
                        audioSourcePopup.withSelectedIndex(whichIndex);
                        audioSource = whichIndex;
                        // The controller's stream mode changes at once. Running audio is restarted
                        // with both sources only while playing with audio on, and then the icon is
                        // updated and handles the click.
                        audioController.setStreamMode(whichIndex);
                        if(playing && audioIcon.getAudioState())
                            audioController.restartWithSources(microphoneSource,speakerSource);
                        audioIcon.setSelectedAudioSource(whichIndex);
                        audioIcon.handleClick();
                    }
                });

        View view = getLayoutInflater().inflate(R.layout.audio_source_popup,null);

        audioSourcePopup.setContentView(view);
        audioSourcePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        audioSourcePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
     }

        @Override
        public void onMessage(FrameMessage2 msg) {
            if(!isPlayingForward() && "Segmented".equals(msg.getStreamType())) {
                "Transcoded".equals(videoType);
            }
            super.onMessage(msg);
            // Every message updates the position, even ones that carry no image data.
            currentTime = msg.getTimestamp();
            if (msg.getDataSize() > 0) {
                // The first frame with data after the no-recordings error restores the toolbar and
                // controls. It then re-sends the speed for the current state, which also resets
                // the audio icon through setPlaybackSpeed.
                if (errorView.getVisibility() == View.VISIBLE) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errorView.setVisibility(View.GONE);
                            findViewById(R.id.linearLayout).setEnabled(true);
                            findViewById(R.id.playback_toolbar_layout).setEnabled(true);
                            findViewById(R.id.playback_toolbar_layout).setAlpha(1f);
                            setControlsEnabled(true);
                            if (isPlaying()) {
                                if (isPlayingForward())
                                    setPlaybackSpeed(playbackSpeed);
                                else
                                    setPlaybackSpeed(-playbackSpeed);
                            } else
                                setPlaybackSpeed(0);
                        }
                    });
                    noRecordings = false;
                }
                // A hi-res thumbnail is requested only while paused on a non-TCP stream. The
                // returned timestamp is kept so onThumbnailLoaded can match the reply.
                if (!isPlaying() && !isTcp) {
                    thumbnailRequestTime = thumbnailRequester.requestHiresThumbnail(cameraId, currentTime);
                } else {
                    thumbnailRequestTime = -1;
                }
            }

            // Keeps the last positive position so a recreated stream, reported as status 1, seeks
            // back to it.
            if(getCurrentTime() > 0)
                pendingSeekTime = getCurrentTime();
            if (msg.playbackInfo != null) {
                int flags = msg.playbackInfo.getFlags();
                // Statuses are raised only while a listener is installed. If several flags are
                // set, the no-recordings flag wins over start-reached, which wins over
                // end-reached.
                if (callback != null) {
                    if ((flags & 0x40) == 0x40) { // No recordings
                        noRecordings = true;
                        callback.onStreamStatus(55);
                    } else if ((flags & 0x10) == 0x10) { // Start of the recordings reached
                        callback.onStreamStatus(53);
                    } else if ((flags & 0x20) == 0x20) { // End of the recordings reached
                        callback.onStreamStatus(54);
                    }
                }
            }
            // An export seek counts as done only when a data frame arrives with exactly that
            // timestamp.
            if (exportSeekTime != -1) {
                if (msg.getDataSize() > 0) {
                    if (exportSeekTime == msg.getTimestamp())
                        exportSeekTime = -1;
                }
            }
        }

        public boolean isPlaying() {
            return playing;
        }

        public boolean isPlayingForward() {
            return playingForward;
        }

        /**
         * Tests the same bit onMessage treats as the start of the recordings.
         */
        public boolean isStartReached(int flags) {
            return (flags & 0x10) == 0x10;
        }

        public double getPlaybackSpeed() {
            return playbackSpeed;
        }

        public long getCurrentTime() {
            return currentTime;
        }

        @Override
        protected void stopVideoStream() {
            super.stopVideoStream();
            // The live-view stream is stopped on its own thread. Failures are only logged, so
            // stopping the main stream still completes.
            new Thread("Stop live video stream "+videoId) {
                @Override
                public void run() {
                    try {
                        PlaybackActivity.this.getMainApp().stopVideo(liveViewVideoId);
                    } catch(Exception e) {
                        Log.w(TAG2, "Exception while stopping liveView video", e);
                    }
                }
            }.start();
            needsFullFrame = true;
        }

        /**
         * Returns to the paused state: play icons, frame-step icons, audio off and the default
         * source. The final syncAudioIcon then disables the icon because playing is now false.
         */
        protected void handleStreamResponse() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playing    = false;
                    frameStepMode = true;
                    playForwardButton.setImageResource(R.drawable.ic_play_selector);
                    playBackwardButton.setImageResource(R.drawable.ic_back_selector);
                    seekBackwardButton.setImageResource(R.drawable.ic_framestepback_selector);
                    seekForwardButton.setImageResource(R.drawable.ic_framestepforward_selector);
                    audioIcon.setAudioState(false);
                    resetAudioSource();
                    syncAudioIcon();
                }
            });
        }

        private void showSpeedDialog() {

            // The menu lock works as a gate: if it cannot be taken, no dialog opens. It is
            // released again before the dialog is shown.
            if (!acquireMenuLock()) return;

            releaseMenuLock();

            updateSpeedLabel();

            DialogUtils.createAlertBuilder(this,-1)
                .setTitle(R.string.dlgTitlePlaybackSpeed).setOnCancelListener(new CancelListener())
                .setItems(R.array.playback_speed_options,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The chosen magnitude is always stored. It is sent at once only while
                            // playing, in the current direction; while paused it takes effect at
                            // the next play.
                            playbackSpeed = indexToSpeed(which);
                            dialog.dismiss();
                            releaseMenuLock();
                            updateSpeedLabel();
                            if(playing) {
                                if(playingForward)
                                    setPlaybackSpeed(playbackSpeed);
                                else
                                    setPlaybackSpeed(-playbackSpeed);
                            }
                        }
                    }).show();
        }

        protected void setPlaybackSpeed(final double speed) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Audio is allowed only at exactly 1.0, so forward at normal speed. Example:
                    // -1.0 or 2.0 turns audio off. An icon lacking rights is left as it is.
                    if(audioIcon.getIconState() != AudioIcon.IconState.INSUFFICIENT_RIGHTS_STATE)
                         setAudioEnabled(speed == 1.0);
                } });

            // Any speed change counts as a user action for reopenWithState. The flags change on
            // this thread before the speed command is sent.
            seekRequested = true;
            changeSpeed(speed);
        }

       private void setAudioEnabled(boolean newState){
           // Turning audio off stops the controller, disables the icon and resets the source.
           // Turning it on makes the icon clickable but leaves audio off until the user switches
           // it on.
           if(!newState){
               if(audioController != null)
                   this.audioController.cancel();
               if(audioIcon != null) {
                   audioIcon.setIconState(AudioIcon.IconState.DISABLED_STATE);
                   audioIcon.setClickable(false);
                   resetAudioSource();
               }
           }
           else{
               if(audioIcon != null) {
                   audioIcon.setIconState(AudioIcon.IconState.ENABLED_STATE);
                   audioIcon.setClickable(true);
                   audioIcon.setAudioStateExplicitly(false);
               }
           }
       }

        private void changeSpeed(final double speed) {
            // Speed 0 pauses and enables frame stepping. Otherwise the sign gives the direction.
            // Example: -2.0 sets playing and backward, and -2.0 is sent unchanged.
            if (speed == 0.0) {
                playing = false;
                frameStepMode = true;
            }
            else {
                frameStepMode = false;
                playing    = true;
                if (speed > 0.0)
                    playingForward = true;
                else
                    playingForward = false;
            }
            new Thread("Thread to change video play speed.") {
                @Override
                public void run() {
                    Logger.debug(TAG2, "Change speed to "+speed);
                    PlaybackActivity.this.getMainApp().sendNumericValue(videoId, speed);
                }
            }.start();
        }

        /**
         * Maps a mode to a seek method name on a background thread. Modes 0 to 3 send no time;
         * modes 4 to 6 send the time as a string and record it as pendingSeekTime. Any other mode
         * sends a null method.
         */
        protected void seekTo(final int seekMode, final long time) {
            new Thread("Thread to seek video.") {
                @Override
                public void run() {
                    String method = null;
                    String time_str = null;
                    switch (seekMode) {
                        case 1:
                            method = "NextSeq";
                            break;
                        case 0:
                            method = "PrevSeq";
                            break;
                        case 2:
                            method = "PrevFrame";
                            break;
                        case 3:
                            method = "NextFrame";
                            break;
                        case 4:
                            time_str = Long.toString(time);
                            method = "Time";
                            pendingSeekTime = time;
                            break;
                        case 5:
                            time_str = Long.toString(time);
                            method = "TimeOrAfter";
                            pendingSeekTime = time;
                            break;

                        case 6:
                            time_str = Long.toString(time);
                            method = "TimeOrBefore";
                            pendingSeekTime = time;
                            break;

                        default:
                            method = null;
                            break;
                    }

                    PlaybackActivity.this.getMainApp().sendCommand(videoId, method, time_str);
                }
            }.start();
        }

        /**
         * Receives stream status codes, sometimes on worker threads, so each view change is posted
         * to the UI thread.
         */
        protected class VideoStreamListener implements  StreamCallback {

            @Override
            public void onStreamStatus(int status) {
                switch(status) {
                    case 1:
                        // When the stream is created, it first seeks back to the saved position,
                        // then reads the stream's capabilities.
                        if (pendingSeekTime > 0) {
                            Log.d(TAG2, "VIDEO_STREAM_CREATED Seeking to " + pendingSeekTime);
                            seekTo(4, pendingSeekTime);
                            pendingSeekTime = 0;
                        }
                        if (streamInfo != null) {
                            boolean changed = false;
                            Boolean seq = (Boolean)streamInfo.get("Sequences");
                            // Each of the Sequences, ExportAvi and ExportJpeg keys that is present
                            // sets changed. canExport is recomputed every time, so it becomes
                            // false when neither export key is present.
                            if (seq != null) { hasSequences = seq.booleanValue(); changed = true; }
                            Boolean exportAvi = false; Boolean exportJpeg = false;
                            Boolean ea = (Boolean)streamInfo.get("ExportAvi"); if (ea != null) { exportAvi = ea.booleanValue(); changed = true; }
                            Boolean ej = (Boolean)streamInfo.get("ExportJpeg"); if (ej != null) { exportJpeg = ej.booleanValue(); changed = true; }
                            canExport = (exportAvi || exportJpeg);
                            if (changed)
                                runOnUiThread(new Runnable() { @SuppressLint("NewApi") @Override public void run() { invalidateOptionsMenu(); } });
                        }
                        break;

                    case 52:
                    case 56:
                        final int  stringRes = status == 56
                            ? R.string.msg_insufficient_rights : R.string.error_text_camera_not_available;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                liveViewImage = (VideoImageView)findViewById(R.id.playback_liveview_image);

                                int width; int height;

                                // The placeholder box uses a 4:3 ratio inside the limits. Example:
                                // limits 576x324 give 432x324; limits 576x576 give 576x432.
                                if (liveViewMaxWidth > liveViewMaxHeight) {
                                    width = liveViewMaxHeight * 4 / 3;
                                    height = liveViewMaxHeight;
                                } else {
                                    width = liveViewMaxWidth;
                                    height = liveViewMaxWidth * 3 / 4;
                                }

                                if(liveViewImage != null) {
                                    liveViewImage.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
                                    if (liveViewContainer != null)
                                         liveViewContainer.refreshDrawableState();
                                    if (liveViewParent != null)
                                        liveViewParent.invalidate();
                                }

                                liveViewErrorText = (TextView)findViewById(R.id.playback_liveView_error_text);
                                if (liveViewErrorText != null) {
                                    liveViewErrorText.setText(getString(stringRes));
                                    liveViewErrorText.setTextColor(0xff666666);
                                    liveViewErrorText.setBackgroundResource(R.drawable.rounded_edges);
                                    liveViewErrorText.setPadding(8,5,8,6);
                                    liveViewErrorText.setVisibility(View.VISIBLE);
                                    liveViewErrorText.bringToFront();
                                }

                            }
                        });
                        break;

                    case 51:
                        PlaybackActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(liveViewContainer != null) {
                                    liveViewContainer.refreshDrawableState();
                                }
                                if(liveViewParent != null) {
                                    liveViewParent.invalidate();
                                }
                            }
                        });
                        break;
                    case 3:
                        // Status 3 only posts message 2 to the base class's handler.
                        handler.sendEmptyMessage(2);
                        break;
                    case 2:
                        PlaybackActivity.this.finish();
                        break;

                    case 53:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.makeToast(
                                    PlaybackActivity.this, getString(R.string.dlgPlayback_DatabaseStart),
                                    Toast.LENGTH_SHORT).show();
                                // Reaching either end of the recordings shows a toast, pauses the
                                // screen and disables the audio icon.
                                handleStreamResponse();
                                if (audioIcon != null && audioIcon.getVisibility() == View.VISIBLE) {
                                    audioIcon.setIconState(AudioIcon.IconState.DISABLED_STATE);
                                }
                            }
                        });
                        break;

                    case 54:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.makeToast(
                                    PlaybackActivity.this, getString(R.string.dlgPlayback_DatabaseEnd),
                                    Toast.LENGTH_SHORT ).show();
                                handleStreamResponse();
                                if (audioIcon != null && audioIcon.getVisibility() == View.VISIBLE) {
                                    audioIcon.setIconState(AudioIcon.IconState.DISABLED_STATE);
                                }
                            }
                        });
                        break;
                    case 55:
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // No recordings: the position text is cleared, the toolbar is
                                // dimmed and disabled, and the error is shown. onMessage undoes
                                // this when a frame with data arrives.
                                if (errorView != null) {
                                    timeView.setText("");
                                    dateView.setText("");
                                    findViewById(R.id.linearLayout).setEnabled(false);
                                    findViewById(R.id.playback_toolbar_layout).setEnabled(false);
                                    findViewById(R.id.playback_toolbar_layout).setAlpha(0.5f);
                                    setControlsEnabled(false);
                                    errorView.setText(getString(R.string.dlgPlayback_NoRecordings));
                                    errorView.setVisibility(View.VISIBLE);
                                    errorView.bringToFront();
                                    if (audioIcon != null && audioIcon.getVisibility() == View.VISIBLE) {
                                        audioIcon.setIconState(AudioIcon.IconState.DISABLED_STATE);
                                    }
                                    resetAudioSource();
                                }
                            }
                        });

                        break;
                }
            }
        }

        private class FlingGestureListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

                try {
                    // Flings that move more than 190 pixels vertically are ignored.
                    if (Math.abs(e1.getY() - e2.getY()) > 190)
                        return false;

                    // A horizontal move of over 90 pixels at over 200 pixels per second moves the
                    // box to the corner it was flung toward. It returns true even if the box is
                    // already there, so the gesture is consumed.
                    if(e1.getX() - e2.getX() > 90 && Math.abs(velocityX) > 200) {
                        if(!liveViewOnLeft) {
                            liveViewContainer.setLayoutParams(new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
                            liveViewOnLeft = true;

                        }
                        return true;
                    } else if(e2.getX() - e1.getX() > 90 && Math.abs(velocityX) > 200) {
                        if(liveViewOnLeft) {
                            liveViewContainer.setLayoutParams(new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
                            liveViewOnLeft = false;
                        }
                        return true;
                    }
                } catch (Exception e) {
                    // nothing
                }
                return false;
            }
        }

        private class ControlHandler extends Handler {
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    // Message 0 only marks the double-tap window. Message 1 closes the activity
                    // with an enter animation from the side the live view sits on.
                    case 0:
                        break;
                    case 1:
                        PlaybackActivity.this.finish();
                        PlaybackActivity.this.overridePendingTransition(liveViewOnLeft ? R.anim.fullscreen_enter_left : R.anim.fullscreen_enter_right, 0);
                        break;
                }
            }
        }

    @Override
    public void onAudioError(final String error){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null error shows no toast, but audio is still switched off and the source
                // reset.
                if (error != null)
                    DialogUtils.makeToast(PlaybackActivity.this, error, Toast.LENGTH_LONG).show();
                audioIcon.setAudioState(false);
                resetAudioSource();
            }
        });
    }

    @Override
    public boolean canTurnAudioOn() {
        // Not just a query: when the controller is idle it starts audio for the current stream and
        // returns true. Otherwise it returns false and nothing changes.
        if (audioController != null && audioController.isIdle()) {
            audioController.playVideo(videoId, null);
            return true;
        }
        return false;
    }

    @Override
    public boolean canTurnAudioOff() {
        // Stops audio only when the controller is idle, and reports whether it did.
        if (audioController != null && audioController != null && audioController.isIdle()) {
            audioController.stop();
            return true;
        }
        return false;
    }

    @Override
    public void onThumbnailLoaded(long requestTs, Bitmap bitmap) {
        // Stale or unrequested thumbnails are ignored. The token is cleared after use, so a
        // repeated reply is ignored too.
        if (requestTs != thumbnailRequestTime) return;
        Logger.debug(TAG2, "Received thumbnail " + bitmap.getWidth() + "x" + bitmap.getHeight());
        videoView.setHiresThumbnail(bitmap);
        thumbnailRequestTime = -1;

    }

    @Override
    public void onThumbnailFailed(long requestTs) {
        // currently not used
    }

        private void resetAudioSource(){
            // Puts the selection back to index 3 in both the popup and the shared static.
            if(audioSourcePopup!=null) audioSourcePopup.withSelectedIndex(3);
            audioSource=3;
        }

    /**
     * Runs only while toolbarHidden is true. At the end of the slide-in the flag is set to false
     * and the controls are enabled again.
     */
    @Override
    void showToolbar() {
        // The auto-hide schedule is called before the check, so it runs even when the toolbar is
        // already showing.
        scheduleAutoHide();
        if (toolbarHidden) {
            super.showToolbar();
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.autohide_push_up_in);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The controls are enabled only after the slide-in finishes.
                    setControlsEnabled(true);
                    toolbarHidden = false;
                    controlsView.clearAnimation();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            controlsView.setVisibility(View.VISIBLE);
            controlsView.startAnimation(animation);
        }
    }

    /**
     * Runs only while toolbarHidden is false. At the end of the slide-out the flag is set to
     * true, the controls are hidden and they are disabled.
     */
    @Override
    void hideToolbar() {
        if (!toolbarHidden) {
            super.hideToolbar();
            // The audio popup is closed before the toolbar slides away.
            if (audioSourcePopup != null && audioSourcePopup.isShowing())
                audioSourcePopup.dismiss();
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.autohide_push_down_out);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    toolbarHidden = true;
                    controlsView.clearAnimation();
                    controlsView.setVisibility(View.GONE);
                    setControlsEnabled(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            controlsView.startAnimation(animation);
        }
    }

        @Override
        boolean setControlsEnabled(boolean enabled) {
            // The effective state is forced off while there are no recordings. If the base class
            // refuses, no view is touched and false is returned.
            boolean visible = enabled && !noRecordings;
            if(!super.setControlsEnabled(visible))
                return false;

            if (controlsView != null) {
                for (int id : buttonIds) {
                    View view = controlsView.findViewById(id);
                    if(view != null)
                        view.setEnabled(visible);
                }
            }

            if (timeView != null) timeView.setEnabled(visible);

            // The menu is refreshed only when enabling. controlsEnabled keeps the effective state,
            // which onConfigurationChanged applies again.
            if (visible) invalidateOptionsMenu();
            controlsEnabled = visible;
            return true;
        }

        protected Boolean getFrameStepMode() {
            return frameStepMode;
        }

        @Override
        protected void onStreamStopped() {
            Logger.debug(TAG2, "onNetworkDisconected");
            // When the stream stops while playing, the active direction's play icon is reset and
            // audio is disabled. frameStepMode is not changed.
            if(playing) {
                if(playingForward) {
                    playForwardButton.setImageResource(R.drawable.ic_play_selector);
                }
                if(!playingForward) {
                    playBackwardButton.setImageResource(R.drawable.ic_back_selector);
                }
                if(audioIcon != null && audioIcon.getVisibility() == View.VISIBLE)
                    audioIcon.setIconState(AudioIcon.IconState.DISABLED_STATE);
                playing    = false;
            }
            super.onStreamStopped();
        }

        @Override
        protected void onVideoReady() {
            Logger.debug(TAG2, "onNetworkReconected");
            if(errorView != null){
                errorView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void refreshVideoVisibility() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoView.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        protected void showLiveView() {
            liveViewContainer.setVisibility(View.VISIBLE);
            liveViewImage.setVisibility(View.VISIBLE);
        }

        @Override
        protected void hideLiveView() {
            liveViewContainer.setVisibility(View.GONE);
        }

        @Override
        public void onSizeChanged(final int liveViewWidth, final int liveViewHeight) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The maximum width is kept and the height is rescaled to the reported ratio.
                    // Example: limit 576 and a reported size of 320x180 give factor 1.8 and height
                    // 324. The title bar matches the width.
                    float factor = (float)liveViewMaxWidth/liveViewWidth;
                    liveViewMaxHeight = (int)(liveViewHeight * factor);

                    liveViewImage.setLayoutParams(new RelativeLayout.LayoutParams(liveViewMaxWidth, liveViewMaxHeight));
                    titleBar.setLayoutParams(new RelativeLayout.LayoutParams(liveViewMaxWidth, RelativeLayout.LayoutParams.WRAP_CONTENT));
                }
            });
        }

        @Override
        protected void saveScreenshot() {
            // From Android M on, the storage permission is checked at run time. If it is missing,
            // playback pauses and the permission is requested with code 125, handled in
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    super.saveScreenshot();
                }
                else {
                    if(playing) {
                        setPlaybackSpeed(0);
                        playForwardButton.setImageResource(R.drawable.ic_play_selector);
                        playBackwardButton.setImageResource(R.drawable.ic_back_selector);
                    }
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 125);
                }
            } else {
                super.saveScreenshot();
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Code 125 always pauses, then saves only if the permission was granted.
            if(requestCode == 125) {
               setPlaybackSpeed(0);
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    super.saveScreenshot();
                } else if (grantResults.length > 0) {
                    int result = grantResults[0];
                }
            }
            // Runs for any request code. onPause stopped the live-view stream, so it is requested
            // again here, except in the InvestigationCameraPreviewActivity subclass.
            if(!(this instanceof InvestigationCameraPreviewActivity)) {
                requestLiveViewStream();
            }
        }

    public void reopenWithState(boolean next) {
        // Switching cameras needs at least two. The current streams stop before a new instance is
        // started for the neighbouring index.
        if(cameraCount < 2) return;
        int newCameraIndex = nextCameraIndex(next, cameraCurrent, cameraCount);
        animateSlideOut (videoView, next);
        stopVideoStream();
        Intent intent = new Intent(this, PlaybackActivity.class);
        intent.putExtras(buildCameraBundle(true, newCameraIndex));
        // The new camera keeps the original start time unless it was 0 or the user has sought or
        // changed speed. In those cases it starts at the current position.
        long startTime = getIntent().getLongExtra("CameraStartTime", 0);
        if(startTime == 0 || seekRequested)
            startTime = getCurrentTime();
        intent.putExtra("CameraStartTime", startTime);
        intent.putExtra("VisibleLiveView", liveViewVisible);
        Messenger messenger = (Messenger) getIntent().getParcelableExtra("MESSENGER");
        intent.putExtra("MESSENGER", messenger);
        startActivityForResult(intent, 888);
        try {
            // The caller's Messenger receives what=100 with the new index, and this activity
            // finishes with result 100.
            Message msg = Message.obtain();
            msg.what = 100;
            msg.arg1 = newCameraIndex;
            messenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        this.setResult(100);
        finish();
    }

    // Speed values used in the speed dialog.
    private static int speedToIndex(double speed) {
        // Scales by 10 and truncates. Example: 0.5 becomes 5 and index 1; 16.0 becomes 160 and
        // index 6. Any unlisted value falls back to index 0.
        switch ((int)(speed * 10)) {
            case 1: return 0;
            case 5: return 1;
            case 10: return 2;
            case 20: return 3;
            case 40: return 4;
            case 80: return 5;
            case 160: return 6;
            default: return 0;
        }
    }
    /**
     * The inverse of speedToIndex for the dialog's seven rows. An unknown index gives 1.0.
     */
    private static double indexToSpeed(int index) {
        switch(index) {
            case 0: return 0.1;
            case 1: return 0.5;
            case 2: return 1.0;
            case 3: return 2.0;
            case 4: return 4.0;
            case 5: return 8.0;
            case 6: return 16.0;
            default: return 1.0;
        }
    }

    /**
     * The slider shows times shifted by timezoneOffset, so the offset is subtracted to get the
     * stream time. Example: offset 3600000 and a picked 4600000 seek to 1000000.
     */
    private com.googlecode.android.widgets.DateSlider.DateSlider.OnDateSetListener datePickerListener
        = new com.googlecode.android.widgets.DateSlider.DateSlider.OnDateSetListener() {

        @Override
        public void onDateSet(com.googlecode.android.widgets.DateSlider.DateSlider slider, Calendar c) {
                Date dt = c.getTime();
                Log.d(TAG2, "Seeking from the datepicker to "+dt.toGMTString());
                seekTo(4, dt.getTime() - timezoneOffset);
        }
    };

    private void showSeekDialog() {
        // seekRequested is set even when the lock cannot be taken. A running playback is paused
        // and the buttons rebuilt before dialog 1 opens.
        seekRequested = true;
        if (!acquireMenuLock()) return;
        com.googlecode.android.widgets.DateSlider.labeler.Labeler.setTimeZone(utcTimeZone);
        if (!frameStepMode)
            setPlaybackSpeed(0.0);
        rebuildButtons(getResources().getConfiguration().orientation);
        showDialog(1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                // Built when the dialog is first needed. onPrepareDialog sets the current position
                // each time it is shown. Dismissing releases the menu lock taken in
                // showSeekDialog.
                Calendar c = Calendar.getInstance(utcTimeZone);
                c.setTimeInMillis(c.getTimeInMillis() + timezoneOffset);
                com.googlecode.android.widgets.DateSlider.DateTimeSlider dlg = new com.googlecode.android.widgets.DateSlider.DateTimeSlider(this,
                    datePickerListener, c);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        releaseMenuLock();
                    }
                });
                return dlg;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
            case 1:
                if (dialog instanceof com.googlecode.android.widgets.DateSlider.DateTimeSlider) {
                    com.googlecode.android.widgets.DateSlider.DateTimeSlider dpd = (com.googlecode.android.widgets.DateSlider.DateTimeSlider)dialog;
                    Calendar c = Calendar.getInstance(utcTimeZone);
                    // Starts at the current position plus the same offset the date listener
                    // subtracts.
                    c.setTimeInMillis(getCurrentTime() + timezoneOffset);
                    Logger.debug(TAG2, "time="+c.toString() + " current in ms="+getCurrentTime()
                        + " offset="+timezoneOffset);

                    dpd.setTime(c);

                    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    int screenWidth = display.getWidth();
                    int screenHeight = display.getHeight();

                    // Uses the shorter screen side as the width. Example: 1080x1920 gives 1080 in
                    // either orientation.
                    int minDimention = Math.min(screenWidth, screenHeight);
                    dpd.getWindow().setLayout(minDimention, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                break;
        }
    }
}
