package com.velvoza.mobile.PushToTalk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ux.DialogUtils;
import com.velvoza.xpmobilesdk.communication.Command;

/**
 * Hold-to-talk button. ACTION_DOWN requests a stream, and releasing or dragging out of pressArea
 * stops it. The content description holds a PressState name and is the state the stream callbacks
 * check.
 */
public class PushToTalkIcon extends BaseMicrophoneView implements View.OnTouchListener, StreamErrorListener {

    /**
     * Flag that is used to show an "Insufficient rights" warning when pressing the button.
     */
    private boolean insufficientRights = false;

    /**
     * Stored as name() strings in the content description, not in a field.
     */
    private enum PressState {
        ENABLED_UNPRESSED ,
        ENABLED_PRESSED,
        DENIED
    }

    /**
     * The area where the press is valid. If the press moves outside this area, the button is released.
     */
    private Rect pressArea = null;

    /**
     * The last time that the button was pressed.
     */
    private long lastPressTime = 0;

    /**
     * Both calls come on the UI thread: onPressStarted once the session has started,
     * onPressReleased on finger up.
     */
    public interface EventsListener {
        void onPressStarted();
        void onPressReleased();
    }
    private EventsListener eventsListener;

    public PushToTalkIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
        setContentDescription(PressState.ENABLED_UNPRESSED.name());
    }

    public PushToTalkIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);
        setContentDescription(PressState.ENABLED_UNPRESSED.name());
    }

    public void setEventsListener(EventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    /**
     * Sets the insufficient rights flag on the button, which is used to check and show a warning (Toast) when the user tries to use the button.
     *
     * @param insufficient If set to TRUE, the button will show a different icon and will show the warning, otherwise if set to FALSE, the normal icon will be used.
     */
    public void setInsufficientRightsFlag(boolean insufficient) {
        // DENIED is never ENABLED_PRESSED, so a late Pcm reply starts no session while rights are
        // missing.
        insufficientRights = insufficient;
        if (insufficientRights) {
            setImageResource(R.drawable.microphone_denied_selector);
            setContentDescription(PressState.DENIED.name());
        }
        else {
            setImageResource(R.drawable.microphone);
            setContentDescription(PressState.ENABLED_UNPRESSED.name());
        }
    }

    /**
     * Sets the visibility of the button.
     * Used instead of 'setVisibility' so that other properties are also set, such as Enabled, Clickable etc.
     *
     * @param newVisibility The new visibility of the button (True = VISIBLE, False = GONE)
     */
    public void setVisibility(boolean newVisibility)
    {
        if (newVisibility)
        {
            setVisibility(View.VISIBLE);
            setEnabled(true);
            setClickable(true);
        }
        else
        {
            setVisibility(View.GONE);
            setEnabled(false);
            setClickable(false);
        }
    }

    /**
     * Used to reset the button's icon, animation and press state, and stop the audio streaming session.
     */
    private void resetIcon() {
        // UNPRESSED is set before the session stops, so a Pcm reply that arrives afterwards finds
        // the button released and starts nothing.
        clearAnimation();
        setImageResource(R.drawable.microphone);
        setContentDescription(PressState.ENABLED_UNPRESSED.name());

        //stop the stream
        stopSession();
    }

    /**
     * Determines whether the time of the current press is too soon after the last press.
     *
     * @return True is too soon, false otherwise.
     */
    public boolean isTooSoon() {
        // Ignores presses within 1000 ms of the last accepted one. Only accepted presses update
        // lastPressTime, e.g. accepted at 5000, ignored at 5800, accepted at 6000.
        if ((SystemClock.elapsedRealtime() - lastPressTime) < 1000) {
            return true;
        }
        lastPressTime = SystemClock.elapsedRealtime();
        return false;
    }

    /**
     * Called when the button has been pressed.
     * Requests the audio stream and sets up the valid press area.
     */
    private void beginPress() {
        //start connecting to communication channel  asynchronously
        if(app == null){
            app = (MainApplication) getContext().getApplicationContext();
        }

        Thread commandThread = new Thread(new Runnable(){
            @Override
            public void run() {
                // Same 8000 Hz, 16-bit, mono format that AudioStreamSession records.
                Command response =app.sendCommandAndWait(speakerId,"Pcm",String.valueOf(8000),"16","1");
                handleResponse(response);
            }
        });
        commandThread.start();

        //looks like 3 times the top location is good enough to get off canvas
        pressArea = new Rect(getLeft(), -( getTop() * 3), getRight(), getBottom());
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        //stop the session when the window is no longer visible
        if (visibility != View.VISIBLE && isRecording()) {
            resetIcon();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        //First check if microphone permission is allowed by user for this App.
        if(event.getAction() == MotionEvent.ACTION_DOWN && !checkMicrophonePermission()){
            return true;
        }

        if(insufficientRights && event.getAction() == MotionEvent.ACTION_DOWN){
            DialogUtils.makeToastFromResource(getContext(), R.string.msg_insufficient_rights, Toast.LENGTH_SHORT).show();
            return true;
        }

        //If action is Move and user's finger is outside button then release the button
        if(event.getAction() == MotionEvent.ACTION_MOVE && pressArea != null) {
            // Converts the touch to parent coordinates, the space pressArea was built in. For top
            // 200 and bottom 300, the area spans y from -600 to 300, so dragging far upward is
            // tolerated while sideways or downward exits release.
            int area_x = v.getLeft() + (int)event.getX();
            int area_y = v.getTop() + (int)event.getY();
            if (!pressArea.contains(area_x, area_y)){
                // This path releases without calling onPressReleased.
                resetIcon();
                return true;
            }
        }
        //if user has speaker and its not insufficient rights then check for touch action for push to talk button
        if (speakerId != null && !speakerId.isEmpty() && !insufficientRights ){
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if (isTooSoon()) {
                    return true;
                }

                // A new press while a session is still recording is ignored, so two sessions are
                // never opened for one speaker.
                if (audioSession != null && audioSession.recording) {
                    return true;
                }

                // Must come before beginPress, because onStreamStarted only starts a session while
                // this state is set.
                setContentDescription(PressState.ENABLED_PRESSED.name());

                beginPress();
            }
            else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Release is handled only when permission is already granted; otherwise the state
                // stays as it is.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                {
                    if (eventsListener != null){
                        eventsListener.onPressReleased();
                    }

                    //stop the stream
                    resetIcon();
                }
            }
        }
        // Every event is consumed, so no click listeners fire on this view.
        return true;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //e.g. when the device rotates
        if(getVisibility() == View.VISIBLE) {
            // A running session is stopped when the configuration changes, e.g. on rotation.
            if (isRecording()){
                resetIcon();
            }
        }
    }

    @Override
    protected void onStreamStarted(String streamId) {
        //we may not actually be pressed, or if the button has
        //been held down for a long period of time, and the user
        //for some reason goes to a different activity (orientation)
        //then we could still be recording, and this call would start two
        //sessions for the speaker, which we don't want.
        if (getContentDescription() == PressState.ENABLED_PRESSED.name())
        {
            startSession(streamId);
            setImageResource(R.drawable.microphone_pressed_state);
            Animation zoomInAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.animation_zoom_in);
            startAnimation(zoomInAnimation);
            if (eventsListener != null){
                eventsListener.onPressStarted();
            }
        }
    }

     @Override
     protected void onStreamFailed(String message) {
         //only reset the icon if the button is still in the pressed state
         if (getContentDescription().equals(PressState.ENABLED_PRESSED.name()))
         {
             // Only the icon and animation are reset here; the content description keeps its
             // current state.
             clearAnimation();
             setImageResource(R.drawable.microphone);
         }

         DialogUtils.makeToast(getContext(), message, Toast.LENGTH_LONG).show();
     }
}
