/*
 * Opens an audio push stream for the current speaker and starts the engine inherited from
 * BaseMicrophoneView once the server returns a stream id. startSpeaking makes the server call on
 * an IO coroutine and passes the result to the base handleStreamResponse, which calls
 * onStreamReady or onStreamError back on the UI thread. The icon state is recorded in
 * contentDescription: showActiveIcon and showIdleIcon write it and isPressed reads it. Detaching
 * from the window stops an engine that is still running.
 */
package com.velvoza.mobile.pushToTalk

import android.content.Context
import android.util.AttributeSet
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AudioPushIcon @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseMicrophoneView(context, attrs, defStyleAttr) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later startSpeaking
     * calls can still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    init {
        showIdleIcon()
    }

    override fun onStreamReady(streamId: String?) {
        startEngine(streamId)
    }

    override fun onStreamError(errorMsg: String?) {
        // The generic network error from showErrorForCode is replaced with the audio-push failure
        // text; any other message is shown unchanged, and null is shown as an empty string.
        showStatusMessage(
            if (errorMsg == context.getString(R.string.audioStreamErrorNetwork))
                context.getString(R.string.msg_audio_push_failed)
            else errorMsg ?: ""
        )
        showIdleIcon()
    }

    /**
     * Pressed state comes from contentDescription, so this is true only after showActiveIcon and
     * until the next showIdleIcon.
     */
    override fun isPressed(): Boolean = contentDescription.equals("R.drawable.ic_audio_push_on_selector")

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Keeps an active engine from running on after the view has left the window.
        if (isEngineActive()) stopSpeaking()
    }

    fun startSpeaking() {
        // The application is resolved once and cached; if it is not a MainApplication, app stays
        // null, the call yields null and handleStreamResponse ignores it.
        if (app == null) app = context.applicationContext as? MainApplication
        scope.launch {
            val response = app?.openAudioPushStream(speakerId, "Pcm", "8000", "16", "1")
            handleStreamResponse(response)
        }
    }

    fun showActiveIcon() {
        setImageResource(R.drawable.ic_audio_push_on_selector)
        contentDescription = "R.drawable.ic_audio_push_on_selector"
    }

    fun showIdleIcon() {
        setImageResource(R.drawable.ic_audio_push_off_selector)
        contentDescription = "R.drawable.ic_audio_push_off_selector"
    }

    /**
     * Delegates to the base, which does nothing unless an engine is running.
     */
    fun stopSpeaking() = super.stopEngine()

    /* ---------------- STATIC COMPANION ---------------- */

    companion object {
        private var audioPushEnabled: Boolean = false

        // Writes a flag that is shared by every instance.
        fun setAudioPushEnabled(enabled: Boolean) {
            audioPushEnabled = enabled
        }
    }
}
