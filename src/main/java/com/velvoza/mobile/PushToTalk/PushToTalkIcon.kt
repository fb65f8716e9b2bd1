/*
 * Hold-to-talk button: pressing it checks permission, rights, the speaker id and a one-second
 * debounce, then opens a push-to-talk stream on an IO coroutine. The reply returns through the
 * base handleStreamResponse to onStreamReady, which starts the engine only if contentDescription
 * still reads "ENABLED_PRESSED". Releasing, cancelling, sliding out of touchBounds, hiding the
 * window or a configuration change all lead to resetToIdle, which restores the icon and stops the
 * engine. contentDescription serves as the state marker, and the listener is told when speaking
 * starts and stops.
 */
package com.velvoza.mobile.pushToTalk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import ui.ActionBarHelper

class PushToTalkIcon @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BaseMicrophoneView(context, attrs, defStyleAttr), View.OnTouchListener, MicrophoneCallback {

    private var eventsListener: PushToTalkEventsListener? = null
    /**
     * Null until the first press; after that, moves are checked against it.
     */
    private var touchBounds: Rect? = null
    /**
     * While true, every touch is consumed and a down shows a toast.
     */
    private var insufficientRights = false
    /**
     * Initially 0, so the first press normally passes the debounce.
     */
    private var lastPressTime: Long = 0

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keeps the drawable present at construction so resetToIdle can restore it; if it is null,
     * ic_audio_push_live is used instead.
     */
    private val idleDrawable: Drawable? = drawable

    init {
        setOnTouchListener(this)
        contentDescription = "ENABLED_UNPRESSED"
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event?.action == MotionEvent.ACTION_DOWN && !checkRecordPermission()) return true
        if (insufficientRights && event?.action == MotionEvent.ACTION_DOWN) {
            ActionBarHelper.makeToast(context, R.string.msg_insufficient_rights, Toast.LENGTH_SHORT).show()
            return true
        }

        if (event?.action == MotionEvent.ACTION_MOVE && touchBounds != null) {
            // Event coordinates are relative to the view; adding left and top puts them in parent
            // coordinates like touchBounds. Example: a view with left 100 and top 400, touched at
            // (20, -50), gives (120, 350), which is inside Rect(100, -1200, right, bottom).
            val x = (v?.left ?: 0) + event.x.toInt()
            val y = (v?.top ?: 0) + event.y.toInt()

            if (touchBounds?.contains(x, y) != true) {
                resetToIdle()
                return true
            }
        }

        // The event is still consumed, so nothing starts without a speaker id.
        if (speakerId.isNullOrEmpty() || insufficientRights) return true

        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // A down within 1000 ms of the last accepted press is dropped.
                if (isTapTooSoon()) return true
                if (isEngineActive()) return true
                // Set before the request so onStreamReady can tell whether the finger is still
                // down when the reply arrives.
                contentDescription = "ENABLED_PRESSED"
                startSpeaking()
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                // A release while permission is not granted changes nothing.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // Sent even if the stream never became ready.
                    eventsListener?.onSpeakingStopped()
                    resetToIdle()
                }
            }
        }
        // Consuming every event means no click handling follows.
        return true
    }

    private fun isTapTooSoon(): Boolean {
        // Example: last 5000, now 5600 gives 600 < 1000, so true, and lastPressTime stays 5000.
        if (SystemClock.elapsedRealtime() - lastPressTime < 1000) return true
        lastPressTime = SystemClock.elapsedRealtime()
        return false
    }

    private fun startSpeaking() {
        if (app == null) app = context.applicationContext as? MainApplication
        scope.launch {
            val response = app?.openPushToTalkStream(speakerId, "Pcm", "8000", "16", "1")
            handleStreamResponse(response)
        }
        // Area in which moving the finger keeps the press active; reaches well above the view
        touchBounds = Rect(left, -(top * 3), right, bottom)
    }

    private fun resetToIdle() {
        // Stops the zoom animation that onStreamReady started.
        clearAnimation()
        if (idleDrawable != null) setImageDrawable(idleDrawable)
        else setImageResource(R.drawable.ic_audio_push_live)

        // Clearing the pressed marker makes a late onStreamReady return without starting the
        // engine.
        contentDescription = "ENABLED_UNPRESSED"
        stopEngine()
    }

    /* ---------------- CALLBACK IMPLEMENTATION ---------------- */

    override fun onStreamReady(streamId: String?) {
        // The finger was lifted or the press was reset before the reply arrived, so the stream is
        // not used.
        if (contentDescription != "ENABLED_PRESSED") return

        startEngine(streamId)
        setImageResource(R.drawable.microphone_pressed_state)
        startAnimation(AnimationUtils.loadAnimation(context, R.anim.animation_zoom_in))
        eventsListener?.onSpeakingStarted()
    }

    override fun onStreamError(errorMsg: String?) {
        // The icon is restored only mid-press, but the message is always shown.
        if (contentDescription.equals("ENABLED_PRESSED")) {
            clearAnimation()
            if (idleDrawable != null) setImageDrawable(idleDrawable)
            else setImageResource(R.drawable.ic_audio_push_live)
        }
        showStatusMessage(errorMsg ?: "")
    }

    /* ---------------- LIFECYCLE ---------------- */

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Hiding the window mid-session resets the view as if the button were released.
        if (visibility != VISIBLE && isEngineActive()) resetToIdle()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        if (visibility == VISIBLE && isEngineActive()) resetToIdle()
    }

    /* ---------------- UTIL ---------------- */

    fun setVisibility(visible: Boolean) {
        // A hidden button is also disabled and unclickable.
        visibility = if (visible) VISIBLE else GONE
        isEnabled = visible
        isClickable = visible
    }

    fun setInsufficientRightsFlag(flag: Boolean) {
        insufficientRights = flag
        // "DENIED" marks the state; clearing the flag resets it to unpressed.
        contentDescription = if (flag) "DENIED" else "ENABLED_UNPRESSED"
        setImageResource(if (flag) R.drawable.microphone_denied_selector else R.drawable.microphone)
    }

    fun setEventListener(eventsListener: PushToTalkEventsListener) {
        this.eventsListener = eventsListener
    }
}
