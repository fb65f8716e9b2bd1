/*
 * Shows one camera's recorded video limited to an investigation's time window, and keeps both
 * timeline and playback inside that window. onCreate reads the window, the time to restore and the
 * previous play direction from intent extras, then locks and zooms the timeline to the window.
 * When sequences are marked outdated, onSequencesChanged loads the recording, motion, microphone
 * and speaker events off the main thread and hands them to the timeline. Playback positions that
 * drift outside the window are pulled back through boundary commands, guarded by the shared
 * atStartBoundary, atEndBoundary and stepEnabled flags. onResume installs PlaybackActionListener
 * and onPause restores the listener it replaced; openNewPreview starts a new instance for the next
 * camera with the current time, zoom and direction.
 */
package com.velvoza.mobile.investigations

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.core.content.res.ResourcesCompat
import logging.AppLog
import com.velvoza.mobile.R
import com.velvoza.mobile.ux.AbstractVideoActivity
import com.velvoza.mobile.ux.PlaybackActivity
import media.VideoFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import eventmodel.InternalEventMode
import eventmodel.VideoEvent
import kotlin.math.abs

/**
 * The Activity displaying the Video Preview in Investigation mode.
 */
open class InvestigationCameraPreviewActivity : PlaybackActivity() {

    private val logTag = InvestigationCameraPreviewActivity::class.java.name

    private var initialStartTime: Long = 0
    private var initialEndTime: Long = 0
    /**
     * Copied from the CameraStartTime and CameraEndTime extras; the action listener copies them
     * into seekTime for actions 53 and 54.
     */
    private var startTime: Long = 0
    private var endTime: Long = 0
    /**
     * When false, live picture-in-picture updates from the base class are dropped in
     * onLivePiPUpdate.
     */
    private var showLivePiP = false
    private var seekTime: Long = 0
    /**
     * Set after playback has been sent back to one edge of the window. If the next out-of-range
     * frame lands past the opposite edge, a "no video recordings" message is shown instead of
     * another seek, and the flag is cleared. Both flags reset when a frame falls inside the
     * window.
     */
    private var atStartBoundary = false
    private var atEndBoundary = false
    private var showRecords = false
    /**
     * True unless this instance was started by a swipe. While true, seekToTime does nothing and
     * seekToMidpoint only scrolls the timeline. It is cleared after the first seek in
     * onSequencesChanged.
     */
    private var timelineSeekOnly = true
    /**
     * Allows a single step toward updateTime through action 55. It is cleared after that step,
     * when a frame lands inside the window, or in onCreate when updateTime lies outside the
     * window.
     */
    private var stepEnabled = false
    private var swiped = false
    private var showEmptyMessage = true
    private var timeMode = "Time"
    /**
     * The listener that was active before onResume installed PlaybackActionListener. Unhandled
     * actions are forwarded to it, and onPause puts it back.
     */
    private var previousListener: AbstractVideoActivity.VideoActionListener? = null
    /**
     * The SupervisorJob keeps one failing child coroutine from cancelling the others; children run
     * on the main thread unless they switch context.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Only the sign matters: above 0 is forward, below 0 is backward, 0 means no direction. It
     * comes from playbackDirection of the instance that launched this one.
     */
    private var playbackMode = 0
    private var updateTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These extras are the ones openNewPreview writes when switching cameras.
        investigationId = intent.getStringExtra("InvestigationId")
        cameraStartTime = intent.getLongExtra("CameraStartTime", 0)
        cameraEndTime = intent.getLongExtra("CameraEndTime", 0)
        showLivePiP = intent.getBooleanExtra("CameraShowLivePiP", false)
        updateTime = intent.getLongExtra("CameraUpdateTime", 0)
        playbackMode = intent.getIntExtra("CameraPlayback", 0)
        // Must run after the window and playbackMode are read, because getTimeMode depends on
        // both.
        timeMode = getTimeMode()
        swiped = intent.getBooleanExtra("CameraSwiped", false)
        timelineSeekOnly = !swiped
        stepEnabled = true
        imageViewPlayBtn.setImageDrawable(
            ResourcesCompat.getDrawable(
                resources,
                R.drawable.ic_screen_investigate, getMainApp().getTheme()
            )
        )
        startTime = intent.getLongExtra("CameraStartTime", 0)
        initialStartTime = startTime
        endTime = intent.getLongExtra("CameraEndTime", 0)
        initialEndTime = endTime
        showRecords = intent.getBooleanExtra("CameraShowRecords", false)
        menuRes = R.menu.menu_investigation
        autoHide = false

        // A restore time outside the window falls back to the window start with no direction and
        // no step. Example: window 1000..5000 with updateTime 0 resets to 1000 and "TimeOrAfter".
        // A missing extra defaults to 0, so it lands here unless the window starts at 0.
        if (updateTime < cameraStartTime || updateTime > cameraEndTime) {
            updateTime = cameraStartTime
            currentTime = cameraStartTime
            timeMode = "TimeOrAfter"
            playbackMode = 0
            stepEnabled = false
        }
        applyTimelineRange()

        applyTimelineZoom()

        initDragAndDrop = true
        maximizeVideo = false
        maximizeRemoved = false
        handler.sendEmptyMessage(2)
        findViewById<View>(R.id.playbackButtons).visibility = View.VISIBLE
        isPrimaryCamera = false
        updateEventsLockedView(false)
        overlayView?.visibility = View.GONE
    }

    override fun getRangeStartTime(): Long = cameraStartTime

    override fun getRangeEndTime(): Long = cameraEndTime

    /**
     * 1 while playing forward, -1 while playing backward, 0 when playback is inactive.
     */
    private val playbackDirection: Int
        get() = if (isPlaybackActive()) if (isPlayingForward()) 1 else -1 else 0

    /**
     * Example: window 1000..5000 gives 3000.
     */
    private fun getMidpointTime(): Long = (cameraStartTime + cameraEndTime) / 2

    /**
     * A zero-length window or no direction gives "Time"; otherwise the sign of playbackMode picks
     * before or after.
     */
    private fun getTimeMode(): String = if (cameraStartTime == cameraEndTime || playbackMode == 0)
        "Time"
    else if (playbackMode < 0)
        "TimeOrBefore"
    else
        "TimeOrAfter"

    /**
     * Only acts while sequencesOutdated is set, and the flag stays set only if maximizeVideo is
     * true, so a later call reloads only in that case or after onPause. The eventsLoading flag
     * stops a second fetch from starting while one is running. The fetch runs on the IO dispatcher
     * and the timeline is updated back on Main. Duration is passed in seconds: a window of
     * 1000..61000 gives 60.
     */
    @Synchronized
    override fun onSequencesChanged(force: Boolean) {
        if (!sequencesOutdated) {
            return
        }
        sequencesOutdated = maximizeVideo
        val investigation = investigationId
        if (investigation != null) {
            AppLog.debug(logTag, "Get sequences for current investigation $investigation.")
        }
        if (eventsLoading) return
        eventsLoading = true
        coroutineScope.launch(Dispatchers.Main) {
            if (force) {
                showLoading(true)
            }
            withContext(Dispatchers.IO) {
                events = collectRecordings(
                    mPlayer.getCameraId(),
                    getMicrophoneId(),
                    getSpeakerId(),
                    cameraStartTime,
                    (cameraEndTime - cameraStartTime) / 1000,
                    investigationId
                )
            }
            eventsLoading = false
            if (force && !timelineLocked) {
                showLoading(false)
            }
            // True only for the first successful load in seek-only mode, since eventsLoaded is
            // still false then.
            val delayEventsUntilPositionSet = isTimelineSeekOnly() && !eventsLoaded
            if (events == null || events!!.isEmpty()) {
                if (isShowEmptyMessage()) {
                    timeline.setCenterTimelineText(getString(R.string.error_text_events))
                }
                if (delayEventsUntilPositionSet) {
                    //We've failed to retrieve valid events, but since this is
                    //the first time we've accessed the events, let's seek
                    //anyway in order to move the timeline.
                    timeline.seekTo(cameraStartTime, false, true)
                    timelineSeekOnly = false
                }
                return@launch
            }
            // From here the list is known to be non-empty, because the empty and null cases
            // returned above.
            timeline.setVideoEvents(events)
            if (events!!.isNotEmpty()) {
                timeMarker.visibility = View.VISIBLE
            }
            if (delayEventsUntilPositionSet) {
                // The first seek happens one second after the events are given to the timeline.
                delay(1000)
                timeline.seekTo(cameraStartTime, false, true)
                timelineSeekOnly = false
            }
            eventsLoaded = true
            // busy was set by collectRecordings when any sequence query returned null.
            updateErrorState(busy || playbackRunning)
        }
    }

    /**
     * Runs up to four sequence queries in turn. Microphone and speaker are queried only when their
     * ids are non-null. A null result marks failure but does not discard the others, so the
     * returned list may be partial; it is never null. The failure state is written to busy before
     * returning.
     */
    private fun collectRecordings(
        source: String?,
        microphone: String?,
        microphoneSpeaker: String?,
        startTime: Long,
        duration: Long,
        timeMode: String?
    ): ArrayList<VideoEvent> {
        var failed = false
        val videoEvents = ArrayList<VideoEvent>()

        val recordingSequence = getMainApp().getSequences(
            source,
            "Recording",
            null,
            startTime,
            duration,
            timeMode
        )
        if (recordingSequence != null) {
            videoEvents.addAll(toVideoEvents(recordingSequence, VideoEvent.Type.Recording()))
        } else {
            failed = true
        }
        val motionSequence = getMainApp().getSequences(
            source,
            "Motion",
            null,
            startTime,
            duration,
            timeMode
        )
        if (motionSequence != null) {
            videoEvents.addAll(toVideoEvents(motionSequence, VideoEvent.Type.Motion()))
        } else {
            failed = true
        }
        if (microphone != null) {
            val microphoneSequence = getMainApp().getSequences(
                microphone,
                "",
                "Microphone",
                startTime,
                duration,
                timeMode
            )
            if (microphoneSequence != null) {
                videoEvents.addAll(toVideoEvents(microphoneSequence, VideoEvent.Type.Microphone()))
            } else {
                failed = true
            }
        }
        if (microphoneSpeaker != null) {
            val speakerSequence = getMainApp().getSequences(
                microphoneSpeaker,
                "",
                "Speaker",
                startTime,
                duration,
                timeMode
            )
            if (speakerSequence != null) {
                videoEvents.addAll(toVideoEvents(speakerSequence, VideoEvent.Type.Speaker()))
            } else {
                failed = true
            }
        }
        busy = failed
        return videoEvents
    }

    override fun onPlaybackPosition(position: VideoFrame?) {
        // Frame info is handed to the player before the window checks, even for frames that are
        // later ignored; a null position passes null.
        mPlayer.setFrameInfo(position?.getFrameInfo())
        handlePlaybackPosition(position)
    }

    private fun handlePlaybackPosition(position: VideoFrame?) {
        // The base class handles every frame first; the checks below only add window clamping.
        super.onPlaybackPosition(position)
        position ?: return
        if (position.getImage() == null) {
            return
        }
        if (position.getImageSize() < 1) {
            return
        }
        // Frames within 4000 ms outside an edge are tolerated. Example: with the start at 10000, a
        // frame at 7000 (3000 off) is ignored, while one at 5000 triggers the boundary handling.
        if (position.getTimestamp() < cameraStartTime) {
            if (abs(position.getTimestamp() - cameraStartTime) < 4000) {
                return
            }
            if (atEndBoundary) {
                coroutineScope.launch {
                    showMessage(false, R.string.dlgPlayback_NoVideoRecordings)
                }
                atEndBoundary = false
            } else if (!atStartBoundary) {
                coroutineScope.launch {
                    timeline.scrollToTime(cameraStartTime, false)
                    refreshTimeDisplay()
                }
                sendPlaybackCommand(5, cameraStartTime)
                atStartBoundary = true
            }
            // Both out-of-range branches stop playback with speed 0.
            setPlaybackSpeed(0.0)
            refreshPlayback()
        } else if (position.getTimestamp() > cameraEndTime) {
            if (abs(position.getTimestamp() - cameraEndTime) < 4000) {
                return
            }
            if (atStartBoundary) {
                coroutineScope.launch {
                    showMessage(false, R.string.dlgPlayback_NoVideoRecordings)
                }
                atStartBoundary = false
            } else if (!atEndBoundary) {
                coroutineScope.launch {
                    timeline.scrollToTime(cameraEndTime, false)
                    refreshTimeDisplay()
                }
                sendPlaybackCommand(6, cameraEndTime)
                atEndBoundary = true
            }
            setPlaybackSpeed(0.0)
            refreshPlayback()
        } else {
            atStartBoundary = false
            atEndBoundary = false
            stepEnabled = false
        }
    }

    override fun onLivePiPUpdate(command: Int, camera: Int, frame: Int) {
        if (showLivePiP) {
            super.onLivePiPUpdate(command, camera, frame)
        }
    }

    override fun seekToMidpoint() {
        if (timelineSeekOnly) {
            timeline.scrollToTime(getMidpointTime(), false)
        } else {
            super.seekToMidpoint()
        }
    }

    override fun seekToTime(time: Long) {
        if (!timelineSeekOnly) {
            super.seekToTime(time)
        }
    }

    override fun openPlayback() {
        // Parameters are set on the player before the base class opens playback. A null
        // investigation id is sent as an empty string.
        reportPlaybackParams()
        super.openPlayback()
    }

    protected open fun reportPlaybackParams() {
        val extras = HashMap<String, String>()
        extras["InvestigationId"] = investigationId ?: ""
        extras["ForcePlaybackFromExport"] = "Yes"
        extras["Time"] = currentTime.toString()
        mPlayer.setPlaybackParams(extras)
    }

    override fun openNewPreview(moveAnimation: Boolean) {
        // With fewer than two cameras there is nothing to switch to.
        if (cameraCount < 2) {
            return
        }
        val nextIndex = getNextCameraIndex(moveAnimation, cameraIndex, cameraCount)
        animatePreviewOut(imagePreview, moveAnimation)
        mPlayer.stop()
        val newIntent = Intent(
            this,
            InvestigationCameraPreviewActivity::class.java
        )
        newIntent.putExtras(createCameraExtras(true, nextIndex))
        newIntent.putExtra("InvestigationId", investigationId)
        newIntent.putExtra("CameraStartTime", cameraStartTime)
        newIntent.putExtra("CameraEndTime", cameraEndTime)
        newIntent.putExtra("CameraShowLivePiP", showLivePiP)
        // The new instance checks this time against the window and falls back to the window start
        // if it lies outside.
        newIntent.putExtra("CameraUpdateTime", timeline.currentTime)
        newIntent.putExtra("TimelineZoomlevel", timeline.timelineScale)
        newIntent.putExtra("CameraPlayback", playbackDirection)
        // Marks the new instance as swiped, so it starts with timelineSeekOnly false.
        newIntent.putExtra("CameraSwiped", true)
        startActivityForResult(newIntent, 999)
        if (finishOnSwitch) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // If nothing was saved, the current listener stays in place. Marking sequences outdated
        // makes the next onSequencesChanged reload the events.
        videoActionListener = previousListener ?: videoActionListener
        previousListener = null
        sequencesOutdated = true
    }

    override fun onResume() {
        super.onResume()
        val currentListener = videoActionListener
        // A PlaybackActionListener is never saved as previous, so the forwarding branch never
        // passes actions to another instance of itself.
        if (currentListener != null && currentListener !is PlaybackActionListener)
            previousListener = currentListener
        videoActionListener = PlaybackActionListener()
    }

    protected fun setTimelineSeekOnly(timelineSeekOnly: Boolean) {
        this.timelineSeekOnly = timelineSeekOnly
    }

    protected fun isTimelineSeekOnly(): Boolean {
        return timelineSeekOnly
    }

    protected fun isShowEmptyMessage(): Boolean {
        return showEmptyMessage
    }

    protected fun setShowEmptyMessage(showEmptyMessage: Boolean) {
        this.showEmptyMessage = showEmptyMessage
    }

    protected fun getPreviousListener(): AbstractVideoActivity.VideoActionListener? {
        return previousListener
    }

    /**
     * An open side panel is closed and the back press consumed; otherwise false leaves back
     * handling to the caller.
     */
    override fun handleBackPress(): Boolean {
        if (sidePanel != null && sidePanel!!.isOpen()) {
            sidePanel!!.close(mPlayer.getCurrentCamera(), investigationId)
            return true
        }
        return false
    }

    /**
     * Confines the timeline to cameraStartTime..cameraEndTime; open so subclasses can apply a
     * different range.
     */
    protected open fun applyTimelineRange() {
        timeline?.setInternalEventStartTime(cameraStartTime)
        timeline?.setInternalEventEndTime(cameraEndTime)
        timeline?.enterInternalMode(null, InternalEventMode.ALLOW_ONLY_BETWEEN_EVENT_START_AND_END_TIME)
    }

    /**
     * A nonzero zoom passed by a previous instance is reused as it is.
     */
    protected open fun applyTimelineZoom() {
        val zoomLevel = intent.getLongExtra("TimelineZoomlevel", 0)
        if (zoomLevel != 0L) {
            timeline?.timelineScale = zoomLevel
        } else {
            // default scale is half of the camera time range
            val rangeMs = (cameraEndTime - cameraStartTime) / 2
            timeline?.timelineScale = rangeMs
        }
    }

    /**
     * Handles actions 53, 54 and 55 itself and forwards any other action to the saved previous
     * listener, refreshing playback in every case.
     */
    inner class PlaybackActionListener : AbstractVideoActivity.VideoActionListener {

        override fun onAction(action: Int) {
            when (action) {
                53 -> {
                    busyIndicator = false
                    // seekTime is assigned inside a Main coroutine, so it may be written after
                    // refreshPlayback below has run.
                    coroutineScope.launch() { seekTime = startTime }
                    if (!playing) refreshPlayback()
                }
                54 -> {
                    busyIndicator = false
                    coroutineScope.launch() {
                        seekTime = endTime
                    }
                    if (playing) refreshPlayback()
                }
                55 -> {
                    // With a step pending, the sign of playbackMode picks the command sent with
                    // updateTime and, for a direction, marks the matching boundary. Once the step
                    // has been used, the timeline and preview are cleared and a "no recordings"
                    // message is shown.
                    if (stepEnabled) {
                        if (playbackMode > 0) {
                            atEndBoundary = true
                            sendPlaybackCommand(6, updateTime)
                        } else if (playbackMode < 0) {
                            atStartBoundary = true
                            sendPlaybackCommand(5, updateTime)
                        } else {
                            sendPlaybackCommand(4, updateTime)
                        }
                        stepEnabled = false
                    } else {
                        coroutineScope.launch {
                            timeline.reset()
                            imagePreview.setImageResource(R.color.transparent)
                            showMessage(true, R.string.dlgPlayback_NoRecordings)
                            busyIndicator = true
                        }
                    }
                    refreshPlayback()
                }
                else -> {
                    getPreviousListener()?.onAction(action)
                    refreshPlayback()
                }
            }
        }

    }
}
