/*
 * Implements a tap-to-toggle microphone button. A tap with microphone permission either stops the
 * running AudioStreamSession, or asks the server for a Pcm stream (8000, 16, 1) for speakerId on a
 * background thread. The base class's handleResponse passes a successful reply's StreamId to
 * onStreamStarted on the UI thread, which starts the session; failures reach onStreamFailed. The
 * content description holds the current icon's resource name and doubles as the pressed state that
 * isPressed reads. A window focus or visibility change while recording ends the stream.
 */
package com.velvoza.mobile.PushToTalk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ux.DialogUtils;
import com.velvoza.xpmobilesdk.communication.Command;

/**
 * Microphone button that toggles streaming of microphone audio to the selected speaker.
 */
public class AudioPushIcon extends BaseMicrophoneView implements View.OnClickListener {

    /**
     * When true, both the on and off toasts are centered vertically instead of using the default
     * toast position.
     */
    public static boolean toastCentered = false;

    /**
     * Setting this to false hides only the next "microphone on" toast, because onClick sets it
     * back to true after every start.
     */
    public static boolean showToast = true;

    public AudioPushIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        showInactiveIcon();
    }

    public AudioPushIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
        showInactiveIcon();
    }

    /**
     * Starts the streaming process.
     */
    public void startStreaming() {
        //start connecting to communication channel  asynchronously
        if (app == null) {
            app = (MainApplication) getContext().getApplicationContext();
        }
        // The command blocks until the server answers, so it runs off the UI thread;
        // handleResponse moves back to the UI thread itself before the session is started.
        Thread commandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Command response = app.sendSecondaryCommandAndWait(speakerId, "Pcm", String.valueOf(8000), "16", "1");
                handleResponse(response);
            }
        });
        commandThread.start();
    }

    @Override
    protected void onStreamStarted(String streamId) {
        startSession(streamId);
    }

    @Override
    protected void onStreamFailed(String message) {
        // Network failures (code -2 and unknown codes, as mapped in onError) are shown with the
        // push-specific failure text; any other server message is shown unchanged.
        if (message.equals(getContext().getString(R.string.audioStreamErrorNetwork))) {
            message = getContext().getString(R.string.msg_audio_push_failed);
        }
        DialogUtils.makeToast(getContext(), message, Toast.LENGTH_LONG).show();
        showInactiveIcon();
    }

    public void stopStreaming() {
        super.stopSession();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        //when app goes in/out background
        if (isRecording()) {
            // Moving to or from the background with an active session stops it and resets the icon
            // before the framework handles the change.
            stopStreaming();
            showInactiveIcon();
        }
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Shows an 'active' icon for the button (when the stream has been started).
     */
    public void showActiveIcon() {
        setImageResource(R.drawable.ic_audio_push_on_selector);
        // The resource name is stored as text so isPressed can tell the on state from the off
        // state by comparing strings.
        setContentDescription("R.drawable.ic_audio_push_on_selector");
    }

    /**
     * Shows an 'inactive' icon for the button (when the stream has been ended).
     */
    public void showInactiveIcon() {
        setImageResource(R.drawable.ic_audio_push_off_selector);
        setContentDescription("R.drawable.ic_audio_push_off_selector");
    }

    @Override
    public boolean isPressed() {
        if (getContentDescription().equals("R.drawable.ic_audio_push_on_selector")) {
            return true;
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        //when the window focus changes while recording
        if (isRecording()) {
            // Any focus change ends a running stream, whether focus is gained or lost.
            stopStreaming();
            showInactiveIcon();
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    @Override
    public void onClick(View v) {
        if (checkMicrophonePermission()) {
            if (isRecording()) {
                super.stopSession();
                showInactiveIcon();
                Toast toast = DialogUtils.makeToast(getContext(), getContext().getString(R.string.msg_microphone_off), Toast.LENGTH_SHORT);
                if (toastCentered){
                    toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
                }
                toast.show();
            } else {
                // The icon turns active at once, before the server answers; isRecording only
                // becomes true once onStreamStarted has created and started the session.
                startStreaming();
                showActiveIcon();
                Toast toast = DialogUtils.makeToast(getContext(), getContext().getString(R.string.msg_microphone_on), Toast.LENGTH_SHORT);
                if (toastCentered){
                    toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
                }
                if(showToast) {
                    toast.show();
                }
                showToast = true;
            }
        }
    }
}
