/*
 * Holds the shared stream-to-engine flow for the microphone buttons. A subclass opens a stream and
 * passes the server reply to handleStreamResponse, which either posts onStreamReady with the
 * returned StreamId or maps the error code through showErrorForCode to onStreamError, both on the
 * Activity's UI thread. startEngine then creates a PushToTalkEngine with this view as its
 * callback, and stopEngine stops it only while it is running. Status text takes the styling stored
 * by setStatusParams.
 */
package com.velvoza.mobile.pushToTalk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R
import messages.ButtonLabelFactory
import messages.MessageParams
import server.ServerItems

/**
 * Common base for push-to-talk related image buttons.
 * Holds the push-to-talk engine state, checks the record permission, shows status messages and
 * handles stream responses. The stream callbacks are implemented by subclasses.
 */
abstract class BaseMicrophoneView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int
) : AppCompatImageButton(context, attrs, defStyleAttr), MicrophoneCallback {

    companion object {
        /**
         * Shared by all instances; while it is true, checkRecordPermission returns false without
         * checking or asking again.
         */
        var permissionRequestPending: Boolean = false
    }

    protected var app: MainApplication? = null
    /**
     * Volatile so that an engine reference written on one thread is seen by reads on another.
     */
    @Volatile
    protected var pushToTalkEngine: PushToTalkEngine? = null
    /**
     * Empty until setSpeakerID is called.
     */
    protected var speakerId: String = ""
    private val messageParams = MessageParams()

    abstract fun onStreamReady(streamId: String?)

    abstract fun onStreamError(message: String?)

    /**
     * Requires the context to be an Activity when permission is missing. A missing permission
     * triggers a request and returns false, so the press that caused it is dropped and must be
     * repeated after the user grants access.
     */
    open fun checkRecordPermission(): Boolean {
        if (permissionRequestPending) return false
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) {
            ActivityCompat.requestPermissions(
                context as Activity,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                125
            )
        }
        return granted
    }

    override fun showErrorForCode(code: Int?) {
        // Unknown and null codes fall back to the network error text; for example, 25 gives the
        // insufficient-rights message and null gives audioStreamErrorNetwork. The text reaches
        // onStreamError only if the context is an Activity.
        val errMsg = when (code) {
            17 -> resources.getString(R.string.msg_connection_to_recording_server_lost)
            25 -> resources.getString(R.string.msg_insufficient_rights)
            54 -> resources.getString(R.string.msg_general_ptt_error)
            24 -> resources.getString(R.string.msg_ptt_feature_disabled)
            -2 -> resources.getString(R.string.audioStreamErrorNetwork)
            else -> resources.getString(R.string.audioStreamErrorNetwork)
        }

        (context as? Activity)?.runOnUiThread { onStreamError(errMsg) }
    }

    /**
     * False when no engine exists yet.
     */
    open fun isEngineActive(): Boolean = pushToTalkEngine?.isRunning == true

    open fun handleStreamResponse(response: ServerItems?) {
        // A null response or an empty result fires no callback at all.
        val message = response?.result ?: ""
        if (message.isEmpty()) return

        // Any result starting with "Error", in any letter case (for example "error: timeout"),
        // takes the error path; everything else counts as success.
        val isErrorMessage = message.startsWith("Error", ignoreCase = true)
        if (!isErrorMessage) {
            val res = response?.outputParams
            // May be null, and startEngine then does nothing.
            val streamIdVal = res?.get("StreamId") as String?
            (context as? Activity)?.runOnUiThread {
                onStreamReady(streamIdVal)
            }
        } else {
            showErrorForCode(response?.errorCode)
        }
    }

    fun setSpeakerID(speakerId: String) {
        this.speakerId = speakerId
    }

    /**
     * Null arguments keep their current values, so a caller can change one field alone.
     */
    open fun setStatusParams(icon: Int?, textColor: Int?, background: Int?) {
        icon?.let { messageParams.icon = it }
        textColor?.let { messageParams.textColor = it }
        background?.let { messageParams.background = it }
    }

    /**
     * Falls back to a null Activity when the context is not one.
     */
    open fun showStatusMessage(message: String) {
        ButtonLabelFactory.showMessage(
            context as? Activity,
            message,
            3500,
            null, null,
            messageParams.icon,
            messageParams.textColor,
            messageParams.background
        )
    }

    open fun stopEngine() {
        if (isEngineActive()) pushToTalkEngine?.stop()
    }

    open fun startEngine(streamId: String?) {
        // A null or empty id creates no engine and leaves any earlier engine reference in place.
        if (!streamId.isNullOrEmpty()) {
            // Each ready stream replaces the stored engine.
            pushToTalkEngine = PushToTalkEngine(context, streamId, this)
            pushToTalkEngine?.start()
        }
    }
}
