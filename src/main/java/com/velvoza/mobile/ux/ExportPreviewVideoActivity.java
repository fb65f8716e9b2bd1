package com.velvoza.mobile.ux;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

import com.velvoza.mobile.Logger;
import com.velvoza.mobile.R;
import com.velvoza.xpmobilesdk.communication.FrameMessage2;

import java.util.HashMap;

/**
 * Activity Class which inherits PlaybackActivity and used to display these UI controls:
 * Fast forward, Pause(forward), Pause(backward), Rewind buttons and a SeekBar.
 * Inherits Playback and closely associated to it.
 */
public class ExportPreviewVideoActivity extends PlaybackActivity implements OnSeekBarChangeListener{

    /**
     * Log entries from this class are tagged with ExportPreviewImageActivity's simple name.
     */
    private static final String TAG3 = ExportPreviewImageActivity.class.getSimpleName();

    // callback object for stream status events of the playback feed
    protected class PlaybackEventHandler implements AbstractVideoActivity.StreamCallback
    {
        @Override
        public void onStreamStatus(int eventType)
        {
            // status 3 with stream info available shows the missing recording dialog,
            // everything else goes to the previous listener
            if(eventType != 3 || streamInfo == null) {
                if (previousListener != null)
                    previousListener.onStreamStatus(eventType);
                return;
            }

            // The error code is only logged; the dialog is shown either way.
            Integer errorCode = (Integer)streamInfo.get("ErrorCode");
            if(errorCode != null) {
                Logger.debug(TAG3, "Server error: " + errorCode);
            }

            showMissingDialog();
        }
    }

    /*
     *  Declaring variables for Button and SeekBar class references.
     * */

    private static final int[] playbackButtonIds = {
        R.id.button_playForward,
        R.id.button_playBackward
    };

    private Button playBackwardButton2 = null;

    private Button playForwardButton2 = null;

    private SeekBar seekBar = null;

    /*
     * Variables to hold the start and end time of the previewed span, taken from the intent.
     *  */

    private long playbackStartTime = 0L;

    private long playbackEndTime = 0L;

    /**
     * Integer division happens before the value is stored as a double. For example, a 12,345 ms
     * span gives 123 ms per percent, and the remainder of 45 is dropped.
     */
    private double durationPerPercent = 0L;

    /**
     * Time of the last user seek, used to limit seeks to one per 200 ms.
     */
    private long lastSeekTime = 0L;

    /**
     * Only the first non-empty frame can raise the missing-recording dialog from the paused
     * branch.
     */
    private boolean firstCheck = true;

    /* Variable to keep record of Previous SeekBar Position.*/
    private int progressPercent = 0;

    // stream callback that was set before this activity installed its own
    private AbstractVideoActivity.StreamCallback previousListener = null;

    /*
     * On Create method sets up the preview parameters and title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //obtains the preferences for playback buttons to hide.

        autoHideEnabled = getMainApp().isPlaybackAutoHide();

        menuId = R.menu.menu_export_preview;

        //used for parameters requested for history stream
        clientName = "epva";

        // initialize start and duration parameters for seek tracking
        Intent intent = getIntent();
        playbackStartTime = intent.getLongExtra("StartTime", 0L);
        playbackEndTime = intent.getLongExtra("EndTime", 0L);
        // The Time request parameter is added only for a positive start time.
        if(playbackStartTime > 0) {
            if(requestParams == null) {
                requestParams = new HashMap<String,String>();
            }
            requestParams.put("Time", Long.toString(playbackStartTime));
        }

        durationPerPercent = (playbackEndTime - playbackStartTime) / 100;

        getSupportActionBar().setTitle(getString(R.string.exportPreview_Title));
    }

    /*
     * onResume() keeps the current stream callback and installs this activity's handler.
     */

    @Override
    public void onResume()
    {
        super.onResume();

        // A null callback leaves previousListener as onPause cleared it.
        if(callback != null) {
            previousListener = callback;
        }

        callback = new PlaybackEventHandler();
    }

    /*
     * onPause() drops the reference to the previous stream callback.
     */

    @Override
    public void onPause()
    {
        super.onPause();
        previousListener = null;
    }

    /*
     * method to rebuild buttons programatically, seekbar and LayoutInflater initialized and getted various Id
     * from the layout 'export_preview_buttons' inflated
     */

    @Override
    protected void rebuildButtons(int viewType) {
        //Deleting all the views of Linear Layout.
        controlsView = null;
        LinearLayout llButtons = (LinearLayout)findViewById(R.id.playbackButtons);
        llButtons.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();

        controlsView = inflater.inflate(R.layout.export_preview_buttons, llButtons);

        //handle clicks for all buttons
        for(int btnId : playbackButtonIds)
            bindClickListener(controlsView, btnId);

        playBackwardButton2 = (Button) findViewById(R.id.button_playBackward);

        playForwardButton2 = (Button) findViewById(R.id.button_playForward);

        seekBar = (SeekBar) findViewById(R.id.playbackSeekBar);

        seekBar.setOnSeekBarChangeListener(this);

        handleStreamResponse();

        toolbarHidden = false;

        scheduleAutoHide();
    }

    /*
     * Click listener to handle the clicks for all the playback buttons
     * Switch case is used to handle all the action on various buttons.
     * onClick for Back, Pause(Forward), Pause(backward), Forward
     */

    @Override
    public void onClick(View v) {

        // restart auto hide on any button click
        scheduleAutoHide();

        // process button click based on its id
        int viewId = v.getId();
        // Each button pauses when playback already runs in its direction and reverses the
        // direction when it runs the other way. When stopped, it starts playback only if there is
        // room inside the span in that direction.
        switch(viewId) 
        {

        case R.id.button_playBackward:
            if(isPlaying())
            {
                if(!isPlayingForward())
                {
                    playBackwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);
                    // stop feed
                    setPlaybackSpeed(0);
                }
                else
                {
                    // toggle between pause/reverse
                    setPlaybackSpeed(-getPlaybackSpeed());
                    //change drawables as per play direction
                    playForwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
                    playBackwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseback_selector);
                }
            }
            else if(playbackStartTime < getCurrentTime())
            {
                // play in reverse at speed
                setPlaybackSpeed(-getPlaybackSpeed());
                playBackwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseback_selector);
            }
            break;
        case R.id.button_playForward:
            if(isPlaying())
            {
                if(isPlayingForward())
                {
                    playForwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
                    // pause playback
                    setPlaybackSpeed(0);
                }
                else
                {
                    // toggle between pause/forward speed
                    setPlaybackSpeed(getPlaybackSpeed());
                    //change the ui drawables as per play direction
                    playBackwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);
                    playForwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseplay_selector);
                }
            }
            else if(playbackEndTime > getCurrentTime())
            {
                // play forward at speed
                setPlaybackSpeed(getPlaybackSpeed());
                playForwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseplay_selector);

            }
            break;
        }
    }

    /*
     * When the orientation of the screen gets changed.
     * */

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug(TAG3, ("onConfigurationChanged: goint to " + progressPercent));
        // Restores the last known position to the seek bar after a configuration change.
        if(progressPercent != seekBar.getProgress()) {
            seekBar.setProgress(progressPercent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int itemId = item.getItemId();
        if(itemId == android.R.id.home)
        {
            finish();
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }


    // tracks the playback position of received frames
    @Override
    public void onMessage( FrameMessage2 frame )
    {
        super.onMessage(frame);

        // Empty frames are ignored entirely and leave firstCheck set.
        if( frame != null && frame.getFrameSize() > 0)
        {
            // take camera dimensions from the frame header if not known yet
            if((cameraHeight == 0 || cameraWidth == 0) && frame.header != null)
            {
                // updates camera dimensions
                cameraHeight = frame.header.getHeight();
                cameraWidth = frame.header.getWidth();
            }

            if(isPlaying()) {
                long frameTime = frame.getTimestamp();
                // seek back to the span's start or end when playback leaves it
                long checkTime = playbackStartTime;
                if(frameTime > playbackStartTime) {
                    checkTime = playbackEndTime;
                    if(frame.getTimestamp() < playbackEndTime) {
                        checkTime = 0;
                    }
                }

                if(checkTime != 0) {
                    setPlaybackSpeed(0.0);
                    seekTo(4, checkTime);
                    updateProgress(checkTime);
                }
            }
            else if(firstCheck && (frame.getTimestamp() > playbackEndTime || (frame.playbackInfo != null && isStartReached(frame.playbackInfo.getFlags())))) {
                showMissingDialog();
            }

            if(isPlaying()) {
                updateProgress(frame.getTimestamp());
            }

            // update buttons to reflect new state
            handleStreamResponse();

            firstCheck = false;
        }
    }

    /**
     * Either button finishes the activity, and the positive one first sets result 1. The dialog is
     * not cancelable, so one of them must be chosen. It may be called from the stream thread, so
     * show() is posted to the UI thread.
     */
    private void showMissingDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog,
                    int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    setResult(1);
                }
                finish();
            }

        };
        final AlertDialog.Builder builder = DialogUtils.createAlertBuilder(this, -1)
                .setTitle(R.string.exportPreview_MissingTitle)
                .setMessage(R.string.exportPreview_MissingMsg)
                .setPositiveButton(R.string.download_menu_item, listener)
                .setNegativeButton(R.string.dlgCancelBtn, listener)
                .setCancelable(false);
        runOnUiThread(new Runnable(){
            public void run() {
                builder.show();
            }
        });
    }

    /*
     * Updates the play button drawables to reflect the current play state
     */
    @Override
    protected void handleStreamResponse() {

        runOnUiThread(new Runnable() {

            public void run() {
                // change the direction drawable as per play direction
                if(isPlaying()) {
                    if(isPlayingForward()) {
                        playForwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseplay_selector);
                        playBackwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);

                    }
                    else {
                        playForwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
                        playBackwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_pauseback_selector);
                    }
                }
                //stream is not playing
                else {
                    playForwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_play_selector);
                    playBackwardButton2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_back_selector);
                }
            }

        });
    }

    /**
     * method to update the playback progress
     * @param timeStamp time of the current frame
     */
    private void updateProgress(final long timeStamp) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Logger.verbose(TAG3, "timeStamp: " + timeStamp + ", playbackStartTime: " + playbackStartTime + ", duration: " + durationPerPercent);

                int progress = 0;
                if(timeStamp <= playbackStartTime) {
                    progress = 0;
                }
                else if(timeStamp >= playbackEndTime){
                    progress = 100;
                }
                else {
                    progress = (int)((timeStamp - playbackStartTime) / durationPerPercent);
                }

                // progressPercent only changes when the bar actually moves.
                if(progress != seekBar.getProgress()) {
                    Logger.debug(TAG3, "progress: " + progress);
                    seekBar.setProgress(progress);
                    progressPercent = progress;
                }
            }

        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
        // Programmatic setProgress calls from updateProgress arrive with fromUser false, so they
        // never trigger a seek.
        if(fromUser) {
            scheduleAutoHide();
            long now = System.currentTimeMillis();
            // Drag updates within 200 ms of the last seek are skipped.
            if(now - lastSeekTime > 200) {
                lastSeekTime = now;
                progressPercent = progress;
                long seekTime = 0;
                if(progress == 0) {
                    seekTime = playbackStartTime;
                }
                else if(progress == 100) {
                    seekTime = playbackEndTime;
                }
                else {
                    // This is the inverse of updateProgress. For example, with start 1000 and 100
                    // ms per percent, progress 35 gives 1000 + 3500 = 4500.
                    seekTime = (long)(durationPerPercent * progress);
                    seekTime += playbackStartTime;
                }

                if(isPlaying()) {
                    // Playback is stopped before seeking, so the new position is shown paused.
                    setPlaybackSpeed(0.0);
                }
                seekTo(4, seekTime);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        lastSeekTime = 0L;
        onProgressChanged(seekBar, seekBar.getProgress(), true);
    }

    /**
     * Overridden with no body, so the base class's live view setup does not run here.
     */
    @Override
    protected void initLiveView(int mainVideoHeight, int configMainVideoHeight,
            int recommendedVideoHeight) {

    }

    /**
     * Overridden with no body, so no live view stream is requested here.
     */
    @Override
    protected void requestLiveViewStream() {

    }

}
