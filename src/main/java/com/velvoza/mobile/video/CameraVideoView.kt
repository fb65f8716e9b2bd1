package com.velvoza.mobile.video

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R
import com.velvoza.mobile.ux.AnalyticsTracker
import d8.FrameListener
import e8.VideoFrame
import g8.StatusOverlay
import u9.DiagnosticsOverlay
import z9.ButtonLabelFactory
import ba.VideoPlayer
import java.io.ByteArrayInputStream

/**
 * Video player for _cameras_
 */
class CameraVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : LinearLayout(context, attrs, defStyle), FrameListener,
    VideoPlayer.PlayerCallbacks.PlayerListener, AnalyticsTracker.StreamCallbacks {
    // Streaming-related
    private var streamSession: AnalyticsTracker? = null
    private var cameraName: String? = null
    private var destWidth = 0
    private var destHeight = 0
    private var layoutWidth = 0
    private var layoutHeight = 0
    private var directStream = true
    private var firstFrameShown = false

    // Media
    private var player: VideoPlayer? = null

    // Diagnostics overlay
    private var diagnosticsOverlay: DiagnosticsOverlay? = null

    // Motion indicator, recording indicator and error message view
    private var statusOverlay: StatusOverlay? = null

    // Context-related

    private var activity: Activity? = null
    private var app: MainApplication? = null
    private val videoImageView: ImageView
    private val playerView: PlayerView
    private val motionIndicator: ImageView
    private val recordingIndicator: ImageView
    private val progressBar: ProgressBar
    private val errorTextView: TextView
    private val titleTextView: TextView
    private val titleBar: ViewGroup

    var autoResize = true
    var titleText: String = ""
        set(value) {
            field = value
            titleTextView.text = value
        }

    init {

        inflate(context, R.layout.camera_video_view, this)

        videoImageView = findViewById(R.id.videoImageView)
        playerView = findViewById(R.id.videoPlayer)
        initPlayer()
        motionIndicator = findViewById(R.id.videoMotionIndicator)
        recordingIndicator = findViewById(R.id.videoRecordingIndicator)
        progressBar = findViewById(R.id.videoProgressBar)
        errorTextView = findViewById(R.id.videoErrorTextView)
        titleTextView = findViewById(R.id.videoTitleTextView)
        titleBar = findViewById(R.id.videoTitleBar)
        activity = ButtonLabelFactory.findActivity(context)
        app = activity?.application as? MainApplication

        // diagnostics overlay
        if (app?.isDiagnosticsEnabled() == true) diagnosticsOverlay =
            DiagnosticsOverlay(findViewById(R.id.videoDiagnosticsOverlay))
        // Direct streaming needs a current server, the app setting and server support. With no
        // server or app it stays off.
        directStream = app?.currentServer() != null && app!!.isDirectStreamingEnabled() &&
                app!!.currentServer()!!.supportsDirectStreaming()

        statusOverlay =
            StatusOverlay(errorTextView, motionIndicator, recordingIndicator, progressBar, activity)

        // hide indicators
        statusOverlay!!.setIndicatorsVisible(false)
    }

    /**
     * Displays an error message in the error view
     *
     * @param message The error message to display
     */
    private fun showErrorMessage(message: String) {
        // Without an activity, UI updates posted from callbacks are dropped.
        activity?.runOnUiThread {
            errorTextView.text = message
            errorTextView.visibility = View.VISIBLE
            errorTextView.bringToFront()
        }
    }

    /**
     * Decodes a frame
     *
     * @param frame Frame to decode
     * @return Decoded bitmap or null
     */
    private fun decodeFrame(frame: VideoFrame): Bitmap? {
        var ret: Bitmap? = null

        // Empty frames are not decoded and give null.
        if (frame.dataLength() > 0) {
            // Only the first dataLength() bytes are read, so the backing array may be longer than
            // the payload.
            val istr = ByteArrayInputStream(frame.data(), 0, frame.dataLength())
            try {
                ret = BitmapFactory.decodeStream(istr)
            } catch (e: OutOfMemoryError) {
                // wait() needs this view's monitor. After an OutOfMemoryError the frame yields
                // null and the decoding thread pauses up to 2 s before the next frame.
                synchronized(this) {
                    try {
                        // Pause for a while before the next frame is decoded
                        (this as java.lang.Object).wait(2000L)
                    } catch (e: InterruptedException) {
                    }
                }
            } finally {
                try {
                    istr.close()
                } catch (e: Exception) {
                }
            }
        }
        return ret
    }

    /**
     * Resizes the view to the aspect ratio of the video
     *
     * @param width  New width
     * @param height New height
     */
    private fun onVideoSizeChanged(width: Int, height: Int) {
        // Zero sizes are skipped to avoid dividing by zero. Height keeps the video's aspect at the
        // current width, e.g. 640x480 video at width 1080 gives height 810.
        if (autoResize && width != 0 && height != 0) {
            activity?.runOnUiThread {
                val newWidth = layoutParams.width
                val newParams = layoutParams
                newParams.width = newWidth
                newParams.height =
                    (height * ((if (newWidth > 0) newWidth else measuredWidth).toFloat() / width.toFloat())).toInt()

                this@CameraVideoView.layoutParams = newParams
            }
        }
    }

    /**
     * Hides the progress view
     */
    private fun hideProgress() {
        activity?.runOnUiThread { progressBar.visibility = View.GONE }
    }

    /**
     * Clears the error message
     */
    private fun clearErrorMessage() {
        activity?.runOnUiThread {
            errorTextView.text = null
            errorTextView.visibility = View.GONE
        }
    }

    /**
     * Initializes the player
     */
    private fun initPlayer() {
        // The player exists from construction, so frames can be rendered before openCamera is
        // called.
        player = VideoPlayer(playerView, context, this, false, 0, 0)
        player!!.setOnVideoSizeChangedListener { width, height ->
            this@CameraVideoView.onVideoSizeChanged(
                width, height
            )
        }
    }

    /**
     * Builds Extra Request Params
     *
     * @return HashMap with the request params
     */
    private fun buildRequestParams(): HashMap<String, String> {
        // Build request params
        val requestParams = HashMap<String, String>()
        // The request asks the server for frames at the view's measured size.
        requestParams["DestWidth"] = destWidth.toString()
        requestParams["DestHeight"] = destHeight.toString()

        return requestParams
    }

    /**
     * Displays a single frame
     *
     * @param frame Frame to display
     */
    private fun displayFrame(frame: VideoFrame) {
        // Segmented frames are never drawn as still images.
        if ("Segmented" == frame.type()) {
            // segmented frames are not displayed here
            return
        }

        // A frame needing transcoding switches the session out of direct mode.
        if (streamSession?.needsTranscoding(frame) == true) {
            setDirectMode(false)
        }

        if (frame.dataLength() > 0) {
            val frameBitmap = decodeFrame(frame)

            activity?.runOnUiThread {
                videoImageView.setImageBitmap(frameBitmap)

                // Only the first decoded bitmap sets the view's aspect. Later frames of another
                // size do not resize it.
                if (!firstFrameShown && frameBitmap != null) {
                    firstFrameShown = true
                    onVideoSizeChanged(
                        frameBitmap.width,
                        frameBitmap.height
                    )
                }
            }
        }
    }

    /**
     * Shows the player view for direct streaming, the image view otherwise
     */
    override fun updateLayoutState() {
        val directStreaming = streamSession?.isDirectStreaming() ?: false

        activity?.runOnUiThread {
            videoImageView.visibility = if (directStreaming) View.GONE else View.VISIBLE
            playerView.visibility = if (directStreaming) View.VISIBLE else View.GONE
        }
    }

    /**
     * Initiates pulling camera frames from server and displays them on video view
     *
     * @param camera ID of the camera
     */
    fun openCamera(camera: String) {
        var changedCamera = false
        if (cameraName != camera) {
            cameraName = camera
            changedCamera = true
        }

        // If the view hasn't been laid out, avoid openCamera
        if (destHeight == 0 || destWidth == 0) {
            return
        }
        if (app == null) {
            return
        }

        progressBar.visibility = View.VISIBLE

        // Stop current camera
        if (streamSession != null) streamSession!!.stop()

        // A session is reused for the same camera and rebuilt only when the camera changes.
        if (streamSession == null || changedCamera) {
            streamSession = AnalyticsTracker(app!!, camera, this)
            streamSession!!.initialize()
        }

        if (streamSession != null) {
            val requestParams = buildRequestParams()
            if (directStream) {
                // stopPlayback() releases the player, so it is recreated here when reopening for
                // direct streaming.
                if (streamSession!!.isDirectStreaming() && player == null) initPlayer()
                streamSession!!.requestDirectStream(requestParams)
            } else {
                streamSession!!.requestTranscodedStream(requestParams)
            }
        }
        updateLayoutState()
    }

    /**
     * Stops playback and receiving of frames
     */
    fun stopPlayback() {
        releasePlayer()

        if (streamSession != null) streamSession!!.stop()
    }

    /**
     * Frame listener
     *
     * @param frame Frame object received
     */
    override fun onFrame(frame: VideoFrame?) {
        if (frame == null) {
            return
        }

        if (frame.dataLength() > 0) {
            // Hide progress view
            hideProgress()
        }

        // Display frame
        if (streamSession?.isDirectStreaming() == true) {
            player?.renderFrame(frame)
        } else {
            displayFrame(frame)
        }

        // Update overlay indicators.
        val overlay = statusOverlay
        if (overlay != null) {
            val header = frame.header
            // The overlay is updated only for frames carrying a header that it reports as changed.
            if (header != null && overlay.needsUpdate(header)) overlay.update(header)
        }

        val diagnostics = diagnosticsOverlay
        if (diagnostics != null) {
            activity?.runOnUiThread {
                // The label follows directStream, which setDirectMode may have flipped by a
                // transcoding frame.
                diagnostics.setStreamingType(if (directStream) "Direct" else "Transcoded")
                diagnostics.update(frame)
            }
        }
    }


    /**
     * Player state change listener
     *
     * @param state Player state
     */
    override fun onPlayerState(state: Int) {
        // States other than 1, 2 and 3 are ignored.
        when (state) {
            1 -> {
                // Clear error message, if any
                clearErrorMessage()
            }

            2, 3 -> {
                // hide progress
                hideProgress()

                // Get extra info
                val extraInfo = streamSession?.extraInfo()
                // Only error code 25 gets the insufficient-rights text. A missing or other code
                // shows the generic unavailable message.
                val errorCode = extraInfo?.get("ErrorCode") as? Int
                val errorMessage =
                    if (errorCode != null && errorCode == 25)
                        resources.getString(R.string.msg_insufficient_rights)
                    else
                        resources.getString(R.string.error_text_camera_not_available)

                showErrorMessage(errorMessage)
            }
        }
    }



    override fun onPlaybackEnded() {
    }

    /**
     * Reopens the camera of the current stream session
     */
    override fun onRetryRequested() {
        // openCamera changes view visibility, so a retry is moved onto the UI thread.
        activity?.runOnUiThread {
            if (streamSession != null) {
                val cameraName = streamSession!!.cameraId()
                if (cameraName != null) {
                    openCamera(cameraName)
                }
            }
        }
    }

    /**
     * Releases the player
     */
    override fun releasePlayer() {
        // player is set to null so openCamera can tell it must build a new one.
        if (player != null) player!!.release()
        player = null
    }

    /**
     * Handle detaching from window
     */
    override fun onDetachedFromWindow() {
        // Detaching stops both the player and the stream session.
        super.onDetachedFromWindow()

        stopPlayback()
    }

    /**
     * Handle layout events
     *
     * @param changed Layout changed
     * @param l       View left
     * @param t       View top
     * @param r       View right
     * @param b       View bottom
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        val sizeChanged =
            measuredWidth != layoutWidth || measuredHeight != layoutHeight

        // A stream is only re-requested when the measured size differs from the last one, so
        // repeated layout passes do not restart it.
        if (sizeChanged) {
            destWidth = measuredWidth
            destHeight = measuredHeight

            layoutWidth = measuredWidth
            layoutHeight = measuredHeight

            if (cameraName != null) {
                openCamera(cameraName!!)
            }
        }
    }


    override fun setDirectMode(state: Boolean) {
        directStream = state
        if (streamSession != null) streamSession!!.setDirectStreaming(directStream)
    }

    override fun onBufferProgress(bytes: Int) {
    }
}
