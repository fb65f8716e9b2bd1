package com.velvoza.mobile.PushToTalk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.xpmobilesdk.communication.Command;

/**
 * Base for the microphone buttons. It requests a Pcm stream ID from the server, owns the
 * AudioStreamSession and maps server error codes to messages. Subclasses react through
 * onStreamStarted and onStreamFailed, which are always called on the UI thread.
 */
public abstract class BaseMicrophoneView extends AppCompatImageButton implements StreamErrorListener {

    /**
     * When set, microphone recording is refused.
     */
    public static boolean micDisabled = false;

    /**
     * Stays empty until setSpeakerID is called; PushToTalkIcon ignores presses while it is empty.
     */
    protected String speakerId = "";

    /**
     * Audio session
     */
    protected volatile AudioStreamSession audioSession = null;
    protected MainApplication app = null;

    public BaseMicrophoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseMicrophoneView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the ID of the speaker on the server.
     * The speaker defines the output of the microphone audio stream.
     *
     * @param speakerId The ID of the speaker on the server.
     */
    public void setSpeakerID(String speakerId) {
        this.speakerId = speakerId;
    }

    /**
     * @return True if the audio session is running, false otherwise.
     */
    public boolean isRecording() {
        if (audioSession != null) {
            return audioSession.recording;
        }
        return false;
    }

    /**
     * Start the audio streaming session using the given stream ID.
     *
     * @param streamId The ID of the audio stream passed by the server (returned by the Pcm command).
     */
    protected void startSession(String streamId) {
        // A null or empty stream ID starts nothing, and no failure callback is raised.
        if (streamId != null && !streamId.isEmpty()) {
            audioSession = new AudioStreamSession(getContext(), streamId, this);
            audioSession.start();
        }
    }

    /**
     * Stop the audio streaming session.
     */
    protected void stopSession() {
        if (audioSession != null && audioSession.recording) {
            audioSession.stop();
        }
    }

    /**
     * If microphone permission has been granted, return true.
     * If the permission has not been granted, return false and ask the user for permission.
     *
     * @return Boolean indicating whether permission has been granted.
     */
    protected boolean checkMicrophonePermission() {

        // micDisabled refuses without asking the user for permission.
        if (micDisabled)
            return false;

        boolean accessGranted = false;

        // Runtime permission only exists from API 23; before that the manifest grant is enough.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                accessGranted = true;
            }
            else {
                // Requires the view's context to be an Activity. The user's answer arrives later
                // at the Activity, so this call still returns false; the next press succeeds once
                // permission is granted. 125 is the request code.
                ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.RECORD_AUDIO}, 125);
                accessGranted = false;
            }
        }
        else {
            accessGranted = true;
        }

        return accessGranted;
    }

    /**
     * Handles errors reported by the server.
     *
     * @param errorId The ID used to key a localized error message.
     */
    @Override
    public void onError(int errorId) {
        // A one-element array lets the switch fill a value that the Runnable below can read.
        // onError can arrive on the command or recording thread, so the failure callback is posted
        // to the UI thread.
        final String[] errorString = new String[1];
        switch (errorId) {
            case 54:
                errorString[0] = getResources().getString(R.string.msg_general_ptt_error);
                break;
            case 24:
                errorString[0] = getResources().getString(R.string.msg_ptt_feature_disabled);
                break;
            case 25:
                errorString[0] = getResources().getString(R.string.msg_insufficient_rights);
                break;
            // -2 is what AudioStreamSession reports for send and I/O failures. Unknown codes fall
            // back to the same network message.
            case -2:
                errorString[0] = getResources().getString(R.string.audioStreamErrorNetwork);
                break;
            case 17:
                errorString[0] = getResources().getString(R.string.msg_connection_to_recording_server_lost);
                break;
            default:
                errorString[0] = getResources().getString(R.string.audioStreamErrorNetwork);
                break;
        }

        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onStreamFailed(errorString[0]);
            }
        });
    }

    /**
     * Called when the response to the Pcm command has been received.
     *
     * @param Response The data received in the response.
     */
    protected void handleResponse(Command Response) {
        // A null response or null result is dropped: no callback runs, and the caller's icon stays
        // as it is.
        if (Response != null && Response.getResult() != null) {
            if (!Response.getResult().equalsIgnoreCase("Error")) {
                // Any result other than "Error" (case ignored) counts as success. A missing
                // StreamId arrives as null, and startSession ignores it.
                final String streamId = Response.getOutputParams().get("StreamId");

                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onStreamStarted(streamId);
                    }
                });
            }
            else
            {
                // Runs on the command thread; onError moves to the UI thread itself.
                onError(Response.getErrorCode());
            }
        }
    }

    /**
     * Called every time an audio stream session has been started.
     *
     * @param streamId The ID of the audio stream passed by the server (returned by the Pcm command).
     */
    protected abstract void onStreamStarted(String streamId);

    /**
     * Called every time an audio stream has failed.
     *
     * @param message The message to be presented to the user, explaining the error.
     */
    protected abstract void onStreamFailed(String message);
}
