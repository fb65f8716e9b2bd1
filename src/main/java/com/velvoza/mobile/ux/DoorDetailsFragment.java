/*
 * Shows one access-control door: its type, categories, system, live door state, command buttons
 * and a swipeable carousel of live camera video with audio and push-to-talk icons. A
 * CarouselThread asks the app for a live video id off the main thread and posts the result, tagged
 * with its camera index, to the main-looper handler, which attaches the stream to the carousel
 * view only if that index is still on screen and a fetch is still set. Door state is polled the
 * same way: each result or failure reaches the handler, which calls refreshDoorState(true) again,
 * so polling repeats about every refreshDelayMs while the fragment is resumed. Swipes change
 * currentCameraIndex, stop the old fetch and stream and start a new fetch, and also re-evaluate
 * the audio and push-to-talk icons for the new camera. onPause stops the fetch, the stream and
 * audio, and onResume starts a new fetch and poll.
 */
package com.velvoza.mobile.ux;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.velvoza.mobile.AudioPlayer.AudioIcon;
import com.velvoza.mobile.AudioPlayer.AudioIconCallback;
import com.velvoza.mobile.AudioPlayer.AudioListener;
import com.velvoza.mobile.AudioPlayer.AudioSource;
import com.velvoza.mobile.AudioPlayer.ExoPlayerAudio;
import com.velvoza.mobile.AudioPlayer.PlayerControl;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.PushToTalk.PushToTalkIcon;
import com.velvoza.mobile.R;
import com.velvoza.mobile.network.Command;
import com.velvoza.mobile.video.SizeChangedListener;
import com.velvoza.mobile.video.VideoImageView;
import com.velvoza.xpmobilesdk.communication.CameraVideoStream;
import com.velvoza.xpmobilesdk.communication.ConfigItem;
import com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

public class DoorDetailsFragment extends BaseFragment implements AudioListener, AudioIconCallback, SizeChangedListener {

    /**
     * Codes for messages sent to handler; the video-id ones carry the camera index in arg1 and the
     * video id string in obj, and the door-state ones each lead to the next poll.
     */
    private static final int MSG_RECEIVED_VIDEO_ID = 100;
    private static final int MSG_NOT_RECEIVED_VIDEO_ID = 101;
    private static final int MSG_DOOR_STATE_UPDATED = 102;
    private static final int MSG_DOOR_STATE_NOT_UPDATED = 103;
    private static final int MSG_DOOR_STATE_NOT_RETRIEVED = 104;
    private static final int MSG_CAROUSEL_TIMEOUT = 105;
    /**
     * Handled like a reconnect: the door state is polled at once and a new fetch starts for the
     * current camera.
     */
    private static final int MSG_NET_CONNECTED = 1003;
    /**
     * A fetch that runs longer than this many milliseconds (10 s) is stopped by
     * MSG_CAROUSEL_TIMEOUT and its camera is shown as not available, unless the fetch ends first
     * and removes its own timeout.
     */
    private static final long CAROUSEL_THREAD_TIMEOUT = 10000L;

    /**
     * Property keys of command items: commandLabelKey gives the button text and ruleCommandKey
     * selects the createCommand path; any other command type goes to requestDeviceSettings.
     */
    private final String commandLabelKey = "AccessControlCommandLabel";
    private final String ruleCommandKey = "RuleCommand";
    private final String systemCommandKey = "SystemCommand";
    private DotIndicator dotIndicator;
    private TextView cameraNameView;
    /**
     * X of the last ACTION_DOWN and ACTION_MOVE on the video frame; a horizontal move of more than
     * 500 px locks the scroller.
     */
    private float touchDownX;
    private float touchMoveX;
    /**
     * Set to 0 in onCreate() and changed by swipes.
     */
    protected int currentCameraIndex;
    /**
     * The current fetch, or null when none runs; the handler drops video replies while it is null,
     * which is how replies arriving after onPause are ignored.
     */
    private CarouselThread carouselThread = null;
    /**
     * Stream currently drawing into carouselView; stopped and cleared on a swipe and in onPause.
     */
    private CameraVideoStream videoRequest;
    /**
     * Read with getInt, so a missing argument gives 0; the access-system row is shown only when it
     * is above 1.
     */
    private int accessSystemCount;

    protected String itemId;
    private String itemName;
    private String doorType;
    private ArrayList<ConfigItem> doorCategories;
    private ArrayList<ConfigItem> itemCommands;
    private Dialog commandDialog;
    protected String accessSystemId;
    private String accessSystemName;
    /**
     * Delay between a door-state result and the next poll, and between a failed or skipped poll
     * and its retry.
     */
    private int refreshDelayMs = 2000;
    private String primaryItemId;
    private String secondaryItemId;
    /**
     * Passed to requestDeviceSettings for commands that are not rule commands.
     */
    private String eventId;
    /**
     * After onCreate with arguments this holds only cameras with a name and an id, possibly empty;
     * it stays null only when the fragment has no arguments.
     */
    protected ArrayList<ConfigItem> cameras;
    protected String title;

    private TextView noConnectionView;
    private TextView categoriesView;
    private TextView accessSystemView;
    private LinearLayout buttonsLayout;
    private TextView liveStatusView;
    private TextView liveUpdateTimeView;
    private ScrollView scroller;
    private VideoImageView carouselView;
    private ProgressBar cameraProgress;
    private FrameLayout videoFrame;

    protected MainApplication app;
    protected PlayerControl audioPlayer = null;
    protected AudioIcon audioIcon = null;
    protected PushToTalkIcon pushToTalkIcon = null;

    /**
     * Speaker item for the current camera, looked up by updatePushToTalk.
     */
    protected ConfigItem speakerInfo = null;

    /**
     * Microphone item for the current camera; its id is the audio source and its "Live" property
     * decides the icon state.
     */
    protected ConfigItem liveAudioInfo = null;
    LinearLayout controlsLayout = null;
    /**
     * Set when a push-to-talk press turned playing audio off, so that the release turns it back
     * on; cleared on release.
     */
    private boolean resumeAudioAfterPtt = false;

    /**
     * Runs on the main thread, so every view change that starts on a background thread goes
     * through these messages.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NET_CONNECTED: {
                    refreshDoorState(false);
                    restartCarousel();
                    break;
                }
                case MSG_RECEIVED_VIDEO_ID: {
                    Logger.debug("Carousel", "-> received MSG_RECEIVED_VIDEO_ID : " + msg.obj + " for camera #" + msg.arg1);
                    // Only the result for the camera still on screen is used; a late reply from a
                    // thread started for a camera the user has already swiped past carries an
                    // older index in arg1, and one that comes after onPause finds no fetch set.
                    // Their streams, which the fetch started, are stopped.
                    if (sessionManager.isOnlineAndConnected() && getActivity() != null && msg.obj != null && msg.arg1 == currentCameraIndex && carouselThread != null) {
                        noConnectionView.setVisibility(View.GONE);
                        carouselView.setImageDrawable(null);
                        // The video id is exchanged for the stream object, which is given the
                        // carousel view to draw into.
                        videoRequest = app.getVideoChannel(msg.obj.toString());
                        if (videoRequest != null) {
                            videoRequest.setImageView(carouselView);
                        }
                    } else if (msg.obj != null && app.getVideoChannel(msg.obj.toString()) != null) {
                        app.getVideoChannel(msg.obj.toString()).stopStream();
                    }
                    break;
                }
                case MSG_CAROUSEL_TIMEOUT:
                    Logger.debug("Carousel", "Carousel timeout reached. Going to stop the thread");
                    // stopCarousel interrupts the timed-out fetch, so its finally block sends no
                    // result; arg1 of the timeout message holds the index the fetch was started
                    // for, which the shared branch below checks.
                    stopCarousel();
                    // continues with the missing video handling
                case MSG_NOT_RECEIVED_VIDEO_ID: {
                    Logger.debug("Carousel", "-> received MSG_NOT_RECEIVED_VIDEO_ID for camera #" + msg.arg1);
                    // A failure for a camera the user has swiped away from leaves the camera now
                    // shown untouched.
                    if (msg.arg1 == currentCameraIndex) {
                        noConnectionView.setText(R.string.error_text_camera_not_available);
                        noConnectionView.setVisibility(View.VISIBLE);
                        cameraProgress.setVisibility(View.GONE);
                    }
                    break;
                }

                case MSG_DOOR_STATE_UPDATED: {
                    // Index 0 holds the state names joined with ", ", index 1 the received time as
                    // a string of epoch milliseconds, possibly null or empty.
                    String[] stateProps = (String[]) msg.obj;
                    // The text is replaced only when a non-empty value differs, so an empty result
                    // keeps the previous state on screen.
                    if (stateProps[0] != null && !stateProps[0].isEmpty() && !liveStatusView.getText().equals(stateProps[0]))
                        liveStatusView.setText(stateProps[0]);

                    if (stateProps[1] == null || stateProps[1].isEmpty()) {
                        if (isAdded()) {
                            String liveTime = String.format(getString(R.string.txtUpdatedOn), "");
                            liveUpdateTimeView.setText(liveTime);
                        }
                    }
                    else {
                        // A value that is not a plain number throws NumberFormatException here.
                        long receivedTime = Long.parseLong(stateProps[1]);
                        // Formatted with the default locale's date-time style in the device time
                        // zone.
                        DateFormat formatter = DateFormat.getDateTimeInstance();
                        formatter.setTimeZone(TimeZone.getDefault());
                        Date resultDate = new Date(receivedTime);
                        FragmentActivity act = getActivity();
                        if (isAdded() && act != null) {
                            String liveTime = String.format(getString(R.string.txtUpdatedOn), formatter.format(resultDate));
                            liveUpdateTimeView.setText(liveTime);
                        }
                    }

                    // Schedules the next poll; with delayed true its result reaches this handler
                    // refreshDelayMs after the request returns, e.g. a 300 ms request gives about
                    // 2300 ms between updates.
                    refreshDoorState(true);
                    break;
                }

                // No state or no state names came back; poll again.
                case MSG_DOOR_STATE_NOT_UPDATED:
                    refreshDoorState(true);
                    break;

                // The retry queued while not connected; poll again, which checks the connection
                // anew.
                case MSG_DOOR_STATE_NOT_RETRIEVED:
                    refreshDoorState(true);
                    break;

                default: {
                    break;
                }
            }
        }
    };

    /**
     * Reads the fragment arguments: missing string arguments become "", missing lists stay null
     * before filtering, and the title is the item name.
     */
    @Override
    public void onCreate(Bundle savedInstance){
        super.onCreate(savedInstance);

        // read the fragment arguments
        if(getArguments() != null){
            itemId = getArguments().getString("ITEM_ID") != null ? getArguments().getString("ITEM_ID") : "";
            itemName = getArguments().getString("ITEM_NAME") != null ? getArguments().getString("ITEM_NAME") : "";
            doorType = getArguments().getString("DOOR_TYPE") != null ? getArguments().getString("DOOR_TYPE") : "";
            accessSystemCount = getArguments().getInt("AccessControlSystemsCount");
            accessSystemName = getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM") != null? getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM") : "";
            accessSystemId = getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM_ID") != null? getArguments().getString("ITEM_ACCESS_CONTROL_SYSTEM_ID") : "";
            doorCategories = (ArrayList<ConfigItem>) getArguments().getSerializable("DOOR_CATEGORY");
            itemCommands = (ArrayList<ConfigItem>) getArguments().getSerializable("ITEM_COMMANDS");
            cameras = (ArrayList<ConfigItem>) getArguments().getSerializable("ITEM_CAMERAS");
            // Replaces the passed list with a new filtered one, so later code never sees a camera
            // without a name or id.
            cameras = filterCameras(cameras);
            // Starts at the first camera.
            currentCameraIndex = 0;
            eventId = getArguments().getString("EVENT_ID") != null ? getArguments().getString("EVENT_ID") : "";
            primaryItemId = getArguments().getString("ITEM_ID") != null ? getArguments().getString("ITEM_ID") : "";
            secondaryItemId = getArguments().getString("ITEM_ID") != null ? getArguments().getString("ITEM_ID") : "";
        }

        title = itemName;

        this.setHasOptionsMenu(true);

        // Throws ClassCastException if the application is not a MainApplication.
        app = (MainApplication) getActivity().getApplication();
    }

    /**
     * Keeps the cameras that have a non-empty name and a non-null id, in order; a null list gives
     * an empty list. Example: [A(name "Gate", id), B(name "", id), C(name "Hall", no id)] gives
     * [A].
     */
    private ArrayList<ConfigItem> filterCameras(ArrayList<ConfigItem> cameraList) {
        ArrayList<ConfigItem> filteredCameraList = new ArrayList<ConfigItem>();
        if (cameraList != null) {
            for (int i = 0; i < cameraList.size(); i++) {
                ConfigItem cameraItem = cameraList.get(i);
                if (cameraItem.getName() != null && !cameraItem.getName().isEmpty() && cameraItem.getId() != null) {
                    filteredCameraList.add(cameraItem);
                }
            }
        }

        return filteredCameraList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.door_details_fragment, container, false);

        return view;
    }

    /**
     * Publishes the camera list to the app, binds views, then either starts the first fetch and
     * the carousel or, with no cameras, shows a placeholder image; finally sets up the audio icon.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        if (cameras != null) {
            // Each camera becomes a ResultItem of id string, type and name; filterCameras
            // guarantees the id is not null.
            com.velvoza.xpmobilesdk.communication.Command.ResultItem[] resultItems = new com.velvoza.xpmobilesdk.communication.Command.ResultItem[cameras.size()];
            for (int i=0; i<cameras.size(); i++) {
                ConfigItem cameraItem = cameras.get(i);
                resultItems[i] = new com.velvoza.xpmobilesdk.communication.Command.ResultItem(cameraItem.getId().toString(),
                        cameraItem.getType(), cameraItem.getName(), null);
            }
            app.setCameras(resultItems);
        } else {
            // Reached only when onCreate had no arguments; the app is given no cameras.
            app.setCameras((com.velvoza.xpmobilesdk.communication.Command.ResultItem[])null);
        }

        setToolbarTitle(title);

        // The audio and push-to-talk controls live in the activity's layout, so they are looked up
        // there.
        controlsLayout = (LinearLayout) getActivity().findViewById(R.id.audioIconHolder);
        bindViews();

        if (cameras != null && cameras.size() > 0) {
            // The first fetch starts before setupCarousel so the request runs while the views are
            // prepared.
            carouselThread = new CarouselThread(currentCameraIndex, cameras.get(currentCameraIndex).getId().toString());
            carouselThread.start();
            setupCarousel();

            updatePushToTalk(cameras.get(currentCameraIndex).getId().toString());
        } else {
            // With no cameras the progress bar is hidden and the carousel shows a fixed icon,
            // centered and not scaled up.
            cameraProgress.setVisibility(View.GONE);

            applyLayout(getResources().getConfiguration());

            carouselView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            carouselView.setVisibility(View.VISIBLE);
            carouselView.setImageResource(R.drawable.alarm_with_cameras_icon);
            carouselView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            updatePushToTalk("");
        }

        // Registering this fragment as callback makes the icon's toggles call canTurnAudioOn and
        // canTurnAudioOff.
        audioIcon = (AudioIcon) getActivity().findViewById(R.id.item_sound);
        if (audioIcon != null)
            audioIcon.setCallbackContext(this);
        updateAudioIcon();
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshDoorState(false);

        // The handler receives connectivity messages such as MSG_NET_CONNECTED only while
        // registered; onPause unregisters it.
        ConnectivityStateReceiver.register(handler);
        sessionManager = ConnectionBannerManager.getInstance(getActivity());
        // When offline the connection-lost dialog is shown instead of resuming the session.
        if (!sessionManager.isOnlineAndConnected()) {
            sessionManager.showConnectionLostDialog();
        }
        else{
            sessionManager.resume(getActivity());
        }

        // onPause stopped the fetch and the stream, so a new fetch is started. On the first resume
        // the fetch that onActivityCreated started is still set.
        if(carouselThread == null){
            restartCarousel();
        }
    }

    /**
     * Releases the audio player that updateAudioIcon created.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (audioPlayer != null)
            audioPlayer.release();
    }

    @Override
    public void onPause() {
        // The fetch, the stream and audio are stopped before the session is detached and paused.
        stopCarousel();
        if (videoRequest != null) {
            videoRequest.stopStream();
            videoRequest = null;
        }
        if (audioPlayer != null)
            audioPlayer.cancel();

        // With a live microphone the icon is switched off, matching the cancelled player.
        if (liveAudioInfo != null && liveAudioInfo.getProperty("Live") != null && liveAudioInfo.getProperty("Live").equals("Yes"))
            audioIcon.setAudioStateExplicitly(false);

        if (commandDialog != null && commandDialog.isShowing())
            commandDialog.dismiss();

        ConnectivityStateReceiver.unregister(handler);
        sessionManager.hideBanner();

        super.onPause();

        onSaveInstanceState(new Bundle());
        sessionManager.pause();
    }

    /**
     * Recomputes the carousel height for the new orientation; carouselView is null until bindViews
     * has run.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(carouselView != null) {
            applyLayout(newConfig);
        }
    }

    /**
     * Starts one door-state read on a background thread. With delayed false the result is shown at
     * once, with true it is posted after refreshDelayMs; each result or failure reaches the
     * handler, which calls this again with true, forming the polling loop.
     */
    private void refreshDoorState(boolean delayed) {

        // Queued results and retries are dropped so that a call from onResume() or a reconnect does
        // not leave an older delayed update running beside the new poll.
        if (handler.hasMessages(MSG_DOOR_STATE_UPDATED))
            handler.removeMessages(MSG_DOOR_STATE_UPDATED);
        handler.removeMessages(MSG_DOOR_STATE_NOT_UPDATED);
        handler.removeMessages(MSG_DOOR_STATE_NOT_RETRIEVED);

        // Polls only while connected and isResumed() holds; otherwise it retries after
        // refreshDelayMs while resumed, and stops until onResume() when not.
        if (sessionManager.isOnlineAndConnected() && isResumed()) {
            Thread refreshDoorStateThread = new Thread("Thread for refreshing door state") {
                @Override
                public void run() {
                    // Blocking request; it runs on this thread and not on the main thread.
                    ConfigItem item = app.getAccessControlDoorState(itemId, accessSystemId);
                    // When no door state comes back, the read is retried after refreshDelayMs, as
                    // one without state names is.
                    if (item == null) {
                        handler.sendEmptyMessageDelayed(MSG_DOOR_STATE_NOT_UPDATED, refreshDelayMs);
                    } else {
                        // The state names are the children of the door-state item grouped under
                        // this key.
                        ArrayList <ConfigItem> members =
                                app.getChildrenList(item.getChildren(), "AccessControlDoorStateNames");

                        if (item == null || members == null) {
                            Message msg = new Message();
                            msg.what = MSG_DOOR_STATE_NOT_UPDATED;
                            handler.sendMessageDelayed(msg, refreshDelayMs);

                            return;
                        }

                        // Joins the names in order with ", ": states "Closed" and "Locked" give
                        // "Closed, Locked".
                        String statesAsString = "";

                        for (ConfigItem i : members) {
                            if (!statesAsString.isEmpty())
                                statesAsString = statesAsString + ", ";

                            statesAsString = statesAsString + i.getName();
                            if (!statesAsString.equals(i.getName())) {

                            }
                        }
                        String[] stateProps = new String[2];
                        stateProps[0] = statesAsString;
                        // The time the server received the state, shown as "updated on".
                        stateProps[1] = item.getProperty("AccessControlDoorStatesReceivedTime");
                        Message msg = new Message();
                        msg.what = MSG_DOOR_STATE_UPDATED;
                        msg.obj = stateProps;

                        if (!delayed) {
                            handler.sendMessage(msg);
                        } else {
                            handler.sendMessageDelayed(msg, refreshDelayMs);
                        }
                    }
                }
            };
            refreshDoorStateThread.start();
        } else if (isResumed()) {
            Message msg = new Message();
            msg.what = MSG_DOOR_STATE_NOT_RETRIEVED;
            handler.sendMessageDelayed(msg, refreshDelayMs);
        }
    }

    /**
     * Looks up the views from the activity, shows an empty "updated on" time, adds one button per
     * command, and shows the type, category and system rows only when their data is present.
     */
    private void bindViews() {
        scroller = (ScrollView) getActivity().findViewById(R.id.scroller);

        cameraProgress = (ProgressBar) getActivity().findViewById(R.id.pbCameras);
        liveStatusView = (TextView) getActivity().findViewById(R.id.txtLiveStatus);
        liveUpdateTimeView = (TextView) getActivity().findViewById(R.id.txtLiveStatusUpdateTime);
        carouselView = (VideoImageView) getActivity().findViewById(R.id.cameras_carousel);
        noConnectionView = (TextView) getActivity().findViewById(R.id.txtNoConnection);

        String liveTime = String.format(getString(R.string.txtUpdatedOn), "");
        liveUpdateTimeView.setText(liveTime);

        buttonsLayout = (LinearLayout) getActivity().findViewById(R.id.layoutButtons);
        createCommandButtons();

        // doorType is "" rather than null when the argument is missing, so this hides the row.
        if (!doorType.isEmpty()) {
            LinearLayout layoutType = (LinearLayout) getActivity().findViewById(R.id.layoutType);
            layoutType.setVisibility(View.VISIBLE);
            TextView txtType = (TextView) getActivity().findViewById(R.id.txtType);
            txtType.setText(doorType);
        }

        if (doorCategories != null && doorCategories.size() > 0) {
            LinearLayout layoutCategories = (LinearLayout) getActivity().findViewById(R.id.layoutCategories);
            layoutCategories.setVisibility(View.VISIBLE);

            categoriesView = (TextView) getActivity().findViewById(R.id.txtCategories);
            showCategories();
        }

        if (accessSystemCount > 1) {
            View layoutSystem = getActivity().findViewById(R.id.layoutSystem);
            layoutSystem.setVisibility(View.VISIBLE);
            accessSystemView = (TextView) getActivity().findViewById(R.id.txtAccessControlSystem);
            accessSystemView.setText(accessSystemName);
        }

        pushToTalkIcon = getActivity().findViewById(R.id.item_push_to_talk);
        // Audio is paused while push-to-talk is held. Example: audio on, press turns it off and
        // sets the flag, release turns it on and clears the flag; with audio off at the press, the
        // release changes nothing.
        pushToTalkIcon.setEventsListener(new PushToTalkIcon.EventsListener() {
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
                if (audioIcon != null && resumeAudioAfterPtt) {
                    resumeAudioAfterPtt = false;
                    audioIcon.setAudioState(true);
                    canTurnAudioOn();
                }
            }
        });
    }

    /**
     * Called only with a non-empty camera list; it shows the camera name, sets up taps and swipes
     * on the video frame and adds one dot per camera.
     */
    private void setupCarousel() {

        final PointF touchStart = new PointF();

        cameraNameView = getActivity().findViewById(R.id.txtCameraName);
        cameraNameView.setText(cameras.get(currentCameraIndex).getType());
        cameraNameView.setVisibility(View.VISIBLE);

        // After each layout the carousel is blacked out while the "not available" message is
        // visible, and cleared otherwise.
        noConnectionView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (carouselView != null) {
                    if (noConnectionView.getVisibility() == View.VISIBLE)
                        carouselView.setColorFilter(Color.BLACK);
                    else
                        carouselView.setColorFilter(Color.TRANSPARENT);
                }
            }
        });

        carouselView.setViews(getActivity(), null, null, null, null);
        carouselView.setViews(getActivity(), null, null, cameraProgress, noConnectionView);

        applyLayout(getResources().getConfiguration());

        // SwipeGestureListener returns true only from onSingleTapUp, so this detector reports taps
        // and nothing else.
        final GestureDetector gestureDetector = new GestureDetector(getContext(), new SwipeGestureListener());

        videoFrame = (FrameLayout) getActivity().findViewById(R.id.frameLayoutVideoView);
        // A tap opens the current camera full screen, passing its name, id, the camera count and
        // the current index.
        videoFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UUID cameraId = cameras.get(currentCameraIndex).getId();
                if (cameraId != null) {
                    Bundle bundle = new Bundle();
                    // getType() is used as the displayed camera name here and in cameraNameView.
                    bundle.putString("CameraName", cameras.get(currentCameraIndex).getType());
                    bundle.putString("CameraId", cameraId.toString());
                    bundle.putInt("CameraWidth", 0);
                    bundle.putInt("CameraHeight", 0);
                    bundle.putInt("CameraCount", cameras.size());
                    bundle.putInt("CameraCurrent", currentCameraIndex);
                    bundle.putBoolean("InvokedFromSearch", true);

                    Intent intent = new Intent().setAction(Intent.ACTION_VIEW).setClass(getActivity(), FullScreenActivity.class).putExtras(bundle);
                    startActivity(intent);
                }
            }
        });
        videoFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A tap opens the full-screen view; everything else is treated as part of a swipe.
                if (gestureDetector.onTouchEvent(event)) {
                    videoFrame.callOnClick();
                    return false;
                } else if (cameras != null
                        && cameras.size() > 1
                        && pushToTalkIcon != null
                        && !pushToTalkIcon.isRecording()) {
                    // Scrolling is re-enabled on each event, then disabled again when the move
                    // from touchStart is more horizontal than vertical. The four branches cover
                    // the four directions: from (100,100) to (300,150) the vertical 50 is below
                    // the horizontal 200, so the scroller stays locked.
                    if (getActivity().findViewById(R.id.scroller) instanceof LockableScrollView) {
                        ((LockableScrollView) getActivity().findViewById(R.id.scroller)).setScrollingEnabled(true);

                        if (event.getY() > touchStart.y) {
                            if (touchStart.x < event.getX()) {
                                if (Math.abs(event.getY() - touchStart.y) < Math.abs(event.getX() - touchStart.x)) {
                                    ((LockableScrollView) getActivity().findViewById(R.id.scroller)).setScrollingEnabled(false);
                                }
                            } else {
                                if (Math.abs(event.getY() - touchStart.y) < Math.abs(touchStart.x - event.getX())) {
                                    ((LockableScrollView) getActivity().findViewById(R.id.scroller)).setScrollingEnabled(false);
                                }
                            }
                        } else {
                            if (touchStart.x < event.getX()) {
                                if (Math.abs(touchStart.y - event.getY()) < Math.abs(event.getX() - touchStart.x)) {
                                    ((LockableScrollView) getActivity().findViewById(R.id.scroller)).setScrollingEnabled(false);
                                }
                            } else {
                                if (Math.abs(touchStart.y - event.getY()) < Math.abs(touchStart.x - event.getX())) {
                                    ((LockableScrollView) getActivity().findViewById(R.id.scroller)).setScrollingEnabled(false);
                                }
                            }
                        }

                    }

                    // Kept to tell whether the UP event changed the camera.
                    int prevIndex = currentCameraIndex;
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touchDownX = event.getX();
                        touchStart.set(event.getX(), event.getY());
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {

                        // Moving left goes to the next camera and moving right to the previous,
                        // clamped at the ends: with 3 cameras at index 2 a left swipe keeps index
                        // 2 and nothing restarts.
                        if (touchStart.x > event.getX()) {
                            if (currentCameraIndex < cameras.size() - 1) {
                                currentCameraIndex++;
                            }
                        } else if (touchStart.x < event.getX()) {
                            if (currentCameraIndex > 0) {
                                currentCameraIndex--;
                            }
                        }

                        // In order: icons are set for the new camera, the old fetch is stopped,
                        // queued video replies are dropped, the old stream is stopped and
                        // detached, then the view is cleared and a new fetch starts for the new
                        // index.
                        if (prevIndex != currentCameraIndex) {
                            updatePushToTalk(cameras.get(currentCameraIndex).getId().toString());
                            updateAudioIcon();
                            stopCarousel();
                            handler.removeMessages(MSG_RECEIVED_VIDEO_ID);
                            handler.removeMessages(MSG_NOT_RECEIVED_VIDEO_ID);
                            if (videoRequest != null) {
                                videoRequest.stopStream();
                                videoRequest.setImageView(null);
                                videoRequest = null;
                            }

                            carouselView.setImageDrawable(null);
                            cameraProgress.setVisibility(View.VISIBLE);
                            carouselThread = new CarouselThread(currentCameraIndex, String.valueOf(cameras.get(currentCameraIndex).getId()));
                            carouselThread.start();
                            if (cameraNameView != null) {
                                cameraNameView.setText(cameras.get(currentCameraIndex).getType());
                            }
                            dotIndicator.setSelectedIndex(currentCameraIndex);
                            dotIndicator.invalidate();
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        touchMoveX = event.getX();
                        // A move of more than 500 px from the DOWN point locks the scroller;
                        // either way the MOVE event is consumed.
                        if (Math.abs(touchDownX - touchMoveX) > 500) {
                            ((LockableScrollView) getActivity().findViewById(R.id.scroller)).setScrollingEnabled(false);

                            return true;
                        }

                        return true;
                    }
                }

                // Returning true for ACTION_DOWN is what makes the frame receive the MOVE and UP
                // events of the same gesture.
                return true;
            }
        });

        //add dot indicators
        dotIndicator = new DotIndicator(getContext(), cameras.size(), currentCameraIndex);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DialogUtils.dipToPixels(20));
        layoutParams.setMargins(0, DialogUtils.dipToPixels(4), 0, 0);
        LinearLayout layoutDots = getActivity().findViewById(R.id.layoutDots);
        layoutDots.setLayoutParams(layoutParams);
        layoutDots.addView(dotIndicator);
    }

    /**
     * Shows the category types joined with ", ". The text is set before the separator is appended,
     * so ["A", "B"] shows "A", then "A, B", with no trailing separator.
     */
    private void showCategories() {
        if (doorCategories != null && doorCategories.size() > 0) {
            String catString = "";
            for (ConfigItem cat : doorCategories) {
                catString = catString + cat.getType();
                categoriesView.setText(catString);
                catString = catString + ", ";
            }
        }
    }

    /**
     * Creates the player once, then shows the audio icon, off, only when the session supports
     * incoming audio and the current camera has a microphone; otherwise audio is disabled.
     */
    protected void updateAudioIcon() {
        if (audioPlayer == null) {
            audioPlayer = new ExoPlayerAudio(null, this);
        }

        if (app.getSession() == null || !app.getSession().supportsIncomingAudio()
                || cameras == null || cameras.size() <= currentCameraIndex
                || cameras.get(currentCameraIndex) == null) {
            disableAudio();
            return;
        }

        liveAudioInfo = app.getMicrophone(cameras.get(currentCameraIndex).getId().toString());
        if (liveAudioInfo == null || liveAudioInfo.getId() == null || liveAudioInfo.getId().toString().isEmpty()) {
            disableAudio();
            return;
        }

        audioIcon.setVisibility(View.VISIBLE);
        audioIcon.setAudioState(false);
        // A "Live" value of "No" shows the icon as lacking rights; the source is still set.
        if (liveAudioInfo.getProperty("Live") != null && liveAudioInfo.getProperty("Live").equals("No"))
            audioIcon.setIconState(AudioIcon.IconState.INSUFFICIENT_RIGHTS_STATE);

        audioPlayer.setPrimarySource(new AudioSource(liveAudioInfo));

        setControlsVisible(true);
    }

    /**
     * Hides the audio icon and stops the player; the controls row stays visible while push-to-talk
     * is visible.
     */
    private void disableAudio() {
        audioIcon.setVisibility(View.GONE);
        audioPlayer.stop();

        if (pushToTalkIcon != null && pushToTalkIcon.getVisibility() == View.VISIBLE) {
            setControlsVisible(true);
        }
        else {
            setControlsVisible(false);
        }
    }

    /**
     * An empty or speakerless camera id hides push-to-talk. The speaker item is kept in
     * speakerInfo.
     */
    private void updatePushToTalk(String cameraId) {
        if (app.getSession() == null || !app.getSession().supportsOutgoingPttAudio()) {
            if (pushToTalkIcon != null)
                pushToTalkIcon.setVisibility(false);
            return;
        }

        speakerInfo = app.getSpeaker(cameraId);
        if (speakerInfo == null || speakerInfo.getId() == null || speakerInfo.getId().toString().isEmpty()) {
            if (pushToTalkIcon != null)
                pushToTalkIcon.setVisibility(false);
            return;
        }

        if (pushToTalkIcon != null) {
            // "Speak" of "No" marks the icon as lacking rights but still shows it.
            if (speakerInfo.getProperty("Speak") != null && speakerInfo.getProperty("Speak").equals("No"))
                pushToTalkIcon.setInsufficientRightsFlag(true);

            pushToTalkIcon.setSpeakerID(speakerInfo.getId().toString());
            pushToTalkIcon.setVisibility(true);
        }
    }

    /**
     * Shows or hides the row holding the audio and push-to-talk icons. The instanceof test holds
     * for this class and any subclass, so holder is the scroller.
     */
    protected void setControlsVisible(boolean value) {
        View holder = this instanceof DoorDetailsFragment ?
                (ScrollView) getActivity().findViewById(R.id.scroller) :
                (RelativeLayout) getActivity().findViewById(R.id.layoutContentHolder);

        if (value) {
            controlsLayout.setVisibility(View.VISIBLE);
        }
        else {
            controlsLayout.setVisibility(View.GONE);
        }

        holder.invalidate();
    }

    /**
     * Adds one styled button per command, labelled from its label property. A click shows a
     * progress dialog and runs the command on a background thread; a failed or erroring result
     * shows an error dialog naming the access system.
     */
    private void createCommandButtons() {
        if (itemCommands != null && itemCommands.size() > 0) {
            for (final ConfigItem command : itemCommands) {
                int height = (int) getContext().getResources().getDimension(R.dimen.button_height);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                params.setMargins(0, DialogUtils.dipToPixels(7), 0, DialogUtils.dipToPixels(7));
                Button btn = (Button) getLayoutInflater().inflate(R.layout.styled_button, null);
                btn.setLayoutParams(params);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commandDialog = ProgressDialog.show(getActivity(), "", getString(R.string.accessControlLoadingDetails), true);
                        Thread receiveCommandThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (sessionManager.isOnlineAndConnected()) {
                                    // Rule commands go through createCommand; every other command
                                    // type goes through requestDeviceSettings.
                                    if (command.getProperty("AccessControlCommandType").equals(ruleCommandKey)) {
                                        AsyncTask commandTask = new AsyncTask() {

                                            @Override
                                            protected Object doInBackground(Object[] objects) {
                                                Command out = app.createCommand(accessSystemId, command.getProperty("AccessControlOperationalInstanceId"), command.getProperty("AccessControlCommandTypeId"));

                                                // A null result or an error code above 0 counts as
                                                // failure.
                                                if (out == null || out.getErrorCode() > 0) {
                                                    if (getActivity() != null)
                                                        showErrorDialog(getString(R.string.accessControlDoorActionDisabledMessage, new Object[]{accessSystemName}));
                                                }
                                                return null;
                                            }
                                        };
                                        commandTask.execute();
                                    } else {
                                        AsyncTask commandTask = new AsyncTask() {

                                            @Override
                                            protected Object doInBackground(Object[] objects) {
                                                Command out = app.requestDeviceSettings(eventId, command.getProperty("AccessControlTriggerSourceObjectId"), command.getProperty("AccessControlKindId"));
                                                if (out == null || out.getErrorCode() > 0) {
                                                    if (getActivity() != null)
                                                        showErrorDialog(getString(R.string.accessControlDoorActionDisabledMessage, new Object[]{accessSystemName}));
                                                }

                                                return null;
                                            }
                                        };
                                        commandTask.execute();
                                    }
                                }

                                // execute() only queues the task, so the progress dialog is
                                // dismissed here without waiting for the command result;
                                // showErrorDialog also dismisses it.
                                if (commandDialog != null)
                                    commandDialog.dismiss();
                            }
                        });

                        receiveCommandThread.start();

                    }
                });
                btn.setText(command.getProperty(commandLabelKey));
                buttonsLayout.addView(btn);
            }
        }
    }

    /**
     * Sizes the carousel to a third of the screen height in portrait and half in other
     * orientations: a 1920 px high portrait screen gives 640 px. The message view gets the same
     * parameters so it covers the carousel exactly.
     */
    private void applyLayout(Configuration newConfig) {
        FrameLayout.LayoutParams carouselParams;
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            carouselParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 3);
        }
        else {
            carouselParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().heightPixels / 2);
        }

        // The placeholder shown without cameras gets a 15 dp margin on every side.
        if (cameras == null || cameras.size() == 0) {
            carouselParams.setMargins(DialogUtils.dipToPixels(15), DialogUtils.dipToPixels(15), DialogUtils.dipToPixels(15), DialogUtils.dipToPixels(15));
        }

        carouselView.setLayoutParams(carouselParams);
        carouselView.invalidate();

        noConnectionView.setLayoutParams(carouselParams);
        noConnectionView.invalidate();

        scroller.invalidate();
    }

    /**
     * One fetch of a live video id for a single camera; its index travels with the result so the
     * handler can tell whether it is still wanted.
     */
    private class CarouselThread extends Thread {

        private String cameraId;
        private int cameraIndex;

        public CarouselThread(int index, String cameraId) {
            this.cameraId = cameraId;
            this.cameraIndex = index;
        }

        @Override
        public void run() {
            Logger.debug(CarouselThread.class.getSimpleName(), "Starting carousel thread for camera " + cameraId);

            // Clears any earlier timeout, then arms one tagged with this thread as obj and the
            // camera index as arg1.
            handler.removeMessages(MSG_CAROUSEL_TIMEOUT);
            handler.sendMessageDelayed(handler.obtainMessage(MSG_CAROUSEL_TIMEOUT, cameraIndex, 0, this), CAROUSEL_THREAD_TIMEOUT);

            String videoID = "";
            try {
                videoID = fetchVideoId(cameraId);
            } finally {
                Logger.debug(CarouselThread.class.getSimpleName(),
                        "Ending carousel thread for camera " + cameraId + (isInterrupted() ? " (interrupted)" : "."));
                // Only this thread's own timeout: a later thread's one stays armed.
                handler.removeMessages(MSG_CAROUSEL_TIMEOUT, this);
                // An interrupt from stopCarousel means no result is posted.
                if (!isInterrupted()) {
                    Message msg = new Message();
                    msg.what = !videoID.isEmpty() ? MSG_RECEIVED_VIDEO_ID : MSG_NOT_RECEIVED_VIDEO_ID;
                    msg.obj = videoID;
                    msg.arg1 = cameraIndex;

                    // Only the newest video reply is kept in the queue.
                    handler.removeMessages(MSG_RECEIVED_VIDEO_ID);
                    handler.removeMessages(MSG_NOT_RECEIVED_VIDEO_ID);
                    handler.sendMessage(msg);
                } else if (!videoID.isEmpty()) {
                    // The fetch started the stream, and no screen will show it.
                    app.stopVideoChannel(videoID);
                }
            }
        }
    }

    /**
     * Requests a live stream for the camera with size 0x0 and the app's downsampling and bandwidth
     * settings; returns its "VideoId", or "" when there is no result or no id.
     */
    private String fetchVideoId(String cameraId) {
        String videoID = "";

        HashMap<String, String> params = new HashMap<>();
        params.put("DestWidth", Integer.toString(0));
        params.put("DestHeight", Integer.toString(0));
        boolean downsamplingActive = app.isDownsamplingActive();

        params.put("UserInitiatedDownsampling", downsamplingActive? "Yes" : "No");

        HashMap<String, Object> resultData = app.requestVideoStream(cameraId, null, params, "Live",
                app.isBandwidthOptimization(), "");
        if ((resultData != null) && (resultData.containsKey("VideoId"))) {
            videoID = resultData.get("VideoId").toString();
        }

        return videoID;
    }

    /**
     * With cameras, shows the progress bar and replaces any running fetch with a new one for the
     * current index; without cameras it does nothing.
     */
    private void restartCarousel() {
        if (cameras != null && cameras.size() > 0) {
            cameraProgress.setVisibility(View.VISIBLE);
            stopCarousel();
            carouselThread = new CarouselThread(currentCameraIndex, String.valueOf(cameras.get(currentCameraIndex).getId()));
            carouselThread.start();
        }
    }

    /**
     * interrupt() only sets the thread's flag; the blocking request continues and the flag is read
     * in its finally block. Clearing the field right away makes the handler drop any reply still
     * on its way.
     */
    private void stopCarousel() {
        if (carouselThread != null && carouselThread.isAlive()) {
            try {
                carouselThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        carouselThread = null;
    }

    /**
     * Draws one dot per camera across the screen width, the selected one in blue and the others in
     * dark grey.
     */
    private class DotIndicator extends View {

        Paint paint = null;
        private int dotCount;
        private int selectedIndex;

        public DotIndicator(Context context) {
            super(context);
            paint = new Paint();
        }

        private DotIndicator(Context context, int dotCount, int selectedIndex) {
            this(context);
            this.dotCount = dotCount;
            this.selectedIndex = selectedIndex;
        }

        public void setSelectedIndex(int index) {
            this.selectedIndex = index;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            int radius = DialogUtils.dipToPixels(4);
            // Dots are 4 radii apart and centered on the screen: with radius 8 px, 3 dots and
            // width 1080 the first center is 540 - 48 + 16 = 508, then 540 and 572.
            int dotX = displayMetrics.widthPixels / 2 - ((dotCount * radius * 4) / 2) + radius * 2;
            // With radius 8 px this gives y = 8 + 2 = 10.
            int dotY = radius + (radius / 4);
            for (int i = 0; i < dotCount; i++) {
                if (i == selectedIndex) {
                    paint.setColor(Color.rgb(48, 149, 223));
                } else {
                    paint.setColor(Color.rgb(68, 68, 68));
                }
                canvas.drawCircle(dotX + (i * radius * 4), dotY, radius, paint);
            }
        }
    }

    /**
     * Reports taps only: onSingleTapUp returns true, and onFling returns false in every case, so
     * swipes are left to the touch listener.
     */
    private class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {

                if (Math.abs(e1.getY() - e2.getY()) > 100)
                    return false;

            } catch (Exception e) {
            }

            return false;
        }
    }

    /**
     * May be called off the main thread, so the toast and icon change are posted to it; the icon
     * is always set off.
     */
    @Override
    public void onAudioError(final String text) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (text != null)
                    DialogUtils.makeToast(getActivity(), text, Toast.LENGTH_LONG).show();
                audioIcon.setAudioState(false);
            }
        });
    }

    /**
     * Acts only when the player is idle: playback resumes and the microphone id is stored as
     * pending search; returns whether it acted.
     */
    @Override
    public boolean canTurnAudioOn() {
        if (audioPlayer.isIdle()) {
            audioPlayer.resume();

            if (liveAudioInfo != null && liveAudioInfo.getId() != null && !liveAudioInfo.getId().toString().isEmpty()) {
                app.setPendingSearch(liveAudioInfo.getId().toString());
            }

            return true;
        }

        return false;
    }

    /**
     * Acts only when the player is idle: playback stops and the pending search is cleared to "";
     * returns whether it acted.
     */
    @Override
    public boolean canTurnAudioOff() {
        if (audioPlayer.isIdle()) {
            audioPlayer.stop();
            app.setPendingSearch("");

            return true;
        }

        return false;
    }

    @Override
    public void onSizeChanged(int width, int height) {

    }

    /**
     * Called from background threads, so it runs on the UI thread; it dismisses the command
     * progress dialog and shows a one-button alert that a touch outside does not close.
     */
    public void showErrorDialog(String message) {
        final String errMessage = message;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (commandDialog != null && commandDialog.isShowing())
                    commandDialog.dismiss();

                AlertDialog.Builder builder = DialogUtils.createAlertBuilder(getActivity(), -1);

                builder.setMessage(errMessage)
                        .setPositiveButton(R.string.dlgSetBtn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        // The button exists only once the dialog is shown, so its colour is set in
                        // the show listener.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                });
                dialog.setCanceledOnTouchOutside(false);

                dialog.show();
            }
        });
    }
}
