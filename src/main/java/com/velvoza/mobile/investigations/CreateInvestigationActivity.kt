/*
 * Lets the user pick a start and an end time on a camera's recorded video, shows the frame at each
 * end, and creates an investigation export for that range, then polls the export until it
 * finishes. onResume starts playback through loadVideo and registers this activity for frames. A
 * picker choice goes through applySeekTime, which seeks playback and sets a flag, and the next
 * frame in onPlaybackUpdate becomes the new start or end. The create button calls startExport, and
 * a successful result stores investigationId. Messages on the main-looper handler then switch the
 * UI and drive refreshInvestigation polling. A progress bar value of 101 marks a finished export,
 * and several methods read it to decide the button's role.
 */
package com.velvoza.mobile.investigations

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velvoza.mipsdkmobile.communication.ConnectivityStateReceiver
import com.velvoza.mobile.R
import com.velvoza.mobile.ServerFeatures
import com.velvoza.mobile.ux.BaseActivity
import com.velvoza.mobile.ux.MainSpinnerActivity
import com.velvoza.mobile.video.VideoImageView
import d8.FrameListener
import e8.ServerItem
import e8.VideoFrame
import c8.AppLog
import s9.AlarmActions
import s9.TimeFormat
import u9.ToastHelper
import x8.ActivityCreateInvestigationBinding
import y9.EventTimeRules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.DateFormat
import java.text.FieldPosition
import java.util.Date
import java.util.HashMap
import java.util.TimeZone

class CreateInvestigationActivity : BaseActivity(), FrameListener {

    private lateinit var binding: ActivityCreateInvestigationBinding
    private var startTimeView: TextView? = null
    private var endTimeView: TextView? = null
    private var durationView: TextView? = null
    private var progressBar: ProgressBar? = null
    private var createButton: Button? = null
    private var loadingView: View? = null
    private var startVideoView: VideoImageView? = null
    private var endVideoView: VideoImageView? = null
    /**
     * Id of the running playback. When it is non-null, loadVideo does nothing. stopVideo clears it
     * at once, and polling only reschedules while it is set.
     */
    private var videoId: String? = null
    /**
     * Start and end are epoch milliseconds, because they go to Date(timestamp), and duration is
     * endTime - startTime.
     */
    private var startTime: Long = 0
    private var endTime: Long = 0
    private var duration: Long = 0
    private var cameraName: String? = null
    private var cameraId: String? = null
    /**
     * Set from the export result's ItemId on success. It is cleared on cancel, on open, on failure
     * and on any time-range edit, so a non-null value means an export exists for the current
     * range.
     */
    private var investigationId: String? = null
    private var errorView: TextView? = null
    /**
     * True means the next frame's timestamp should be taken as the start (or end, for the flag
     * below). Both begin true, so the first frame sets both times to the same value.
     */
    private var startTimeInitialized = true
    private var endTimeInitialized = true
    private val timeZone = TimeZone.getDefault()
    /**
     * Shared by every updateTimeText call as the required FieldPosition argument of
     * DateFormat.format.
     */
    private val fieldPosition = FieldPosition(0)
    /**
     * These two flags are only overwritten when playback starts with a nonzero startTime, and they
     * only matter in updateControls when investigation export is unsupported.
     */
    private var exportAvi = true
    private var exportJpeg = true
    /**
     * Bound to the main looper, so messages posted from IO coroutines run their UI changes on the
     * main thread.
     */
    private val handler: CreateInvestigationHandler = CreateInvestigationHandler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent: Intent = this.intent
        cameraName = intent.getStringExtra("CameraName")
        cameraId = intent.getStringExtra("CameraId")
        // Both times are seeded from the same extra, so the range starts with zero duration.
        startTime = intent.getLongExtra("ExportSeekTime", 0L)
        endTime = intent.getLongExtra("ExportSeekTime", 0L)

        binding = ActivityCreateInvestigationBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)

        setSupportActionBar(binding.toolbarLayout.toolBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle(R.string.investigation_title)

        errorView = binding.playbackErrorText
        durationView = binding.investigationDuration
        durationView?.text = formatDuration(0)

        startTimeView = binding.startTime
        endTimeView = binding.endTime

        updateTimeText(startTime, startTimeView)
        updateTimeText(endTime, endTimeView)

        // One LayoutParams object is shared by both preview images. Weight 1 splits the row
        // between them, and the margin is 4dp in pixels: density 2.75 gives (4 * 2.75).toInt() =
        // 11.
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        lp.gravity = Gravity.CENTER

        val metrics = DisplayMetrics()
        (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(metrics)
        val margin = (4 * metrics.density).toInt()
        lp.setMargins(margin, margin, margin, margin)

        startVideoView = binding.startImage
        startVideoView?.adjustViewBounds = true
        startVideoView?.setup(this, null, null, null, null)
        startVideoView?.layoutParams = lp

        endVideoView = binding.endImage
        endVideoView?.adjustViewBounds = true
        endVideoView?.setup(this, null, null, null, null)
        endVideoView?.layoutParams = lp

        loadingView = binding.investigationLoading

        // A single listener serves both time rows, and onTimeLayoutClicked tells them apart by
        // view id.
        val timeLayoutClickListener: View.OnClickListener = View.OnClickListener { view -> onTimeLayoutClicked(view) }

        val layoutFrom = binding.layoutFrom
        layoutFrom.isClickable = true
        layoutFrom.setOnClickListener(timeLayoutClickListener)

        val layoutTo = binding.layoutTo
        layoutTo.isClickable = true
        layoutTo.setOnClickListener(timeLayoutClickListener)

        initCreateButton()

        // The camera thumbnail fills both previews until real frames replace them in
        // onPlaybackUpdate.
        val thumb = mainApp!!.loadThumbnail(cameraId)
        if (thumb != null) {
            try {
                startVideoView?.setImageBitmap(thumb)
                endVideoView?.setImageBitmap(thumb)
            } catch (e: Exception) {
                AppLog.error(TAG, "Unable to load thumbnail.")
            }
        }

        progressBar = binding.investigationProgress

        // Applies the orientation layout once at start. onConfigurationChanged repeats it later.
        updateLayoutForOrientation(resources.configuration.orientation)

    }


    private fun initCreateButton() {
        createButton = binding.investigateButton
        createButton?.setOnClickListener { view -> onCreateClicked(view) }
    }

    /**
     * The one button has three roles. With no investigationId it creates an export. With an id and
     * progress not 101 it cancels. With progress 101 it opens the result.
     */
    private fun onCreateClicked(view: View) {
        if (view.id != R.id.investigateButton) return
        // The loading view stays visible until message 100 reports playback ready, and it
        // reappears on a connection change, so presses are ignored meanwhile.
        if (loadingView != null && loadingView!!.visibility != View.GONE) {
            // Make sure all previous actions are also gone before a new option is released.
            return
        }
        if (investigationId == null) {
            lifecycleScope.launch(Dispatchers.IO) {
                val appSettings = mainApp!!.appSettings
                if (appSettings != null && appSettings.isInvestigationExportSupported()) {
                    val df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
                    df.timeZone = timeZone
                    val time = df.format(Date())
                    // Colons in the formatted timestamp become dots, so a time such as 3:04:05 PM
                    // appears in the name as 3.04.05 PM.
                    val filename = cameraName + " - " + time.replace(":", ".", false)
                    mainApp!!.startExport(filename, cameraId, startTime, endTime,
                        { result ->
                            if ("OK" == result.status) {
                                val data = result.data
                                investigationId = data?.get("ItemId") as String?
                            } else {
                                launch(Dispatchers.Main) {
                                    errorView?.visibility = View.VISIBLE // should show error text view only when it fails
                                    if (result.code == 25) {
                                        errorView?.setText(R.string.investigation_error_no_user_rights)
                                        createButton?.isEnabled = false
                                    }
                                    else
                                        errorView?.setText(R.string.investigation_error_general)
                                }
                            }

                        },
                        {

                                launch(Dispatchers.Main) {
                                    errorView?.visibility = View.VISIBLE
                                    errorView?.setText(R.string.investigation_error_general)
                                }

                        })
                }
                // This checks investigationId after startExport returns. Message 102 is posted
                // only if the success callback has stored the id by then.
                if (investigationId != null) {
                    handler.sendEmptyMessage(HANDLE_INVESTIGATION_CREATING)
                }

            }
        } else {
            // A progress other than 101 means the export is still running, so this branch cancels.
            // It restores the duration text, hides the progress and error views, stops the polling
            // message, and cancels the export on IO.
            if (progressBar == null || progressBar!!.progress != 101) {
                ToastHelper.makeToast(applicationContext, getString(R.string.investigation_canceled), Toast.LENGTH_SHORT)
                        .show()
                durationView?.text = formatDuration(duration)
                errorView?.visibility = View.GONE
                progressBar?.visibility = View.GONE
                createButton?.setText(R.string.investigation_create)
                handler.removeMessages(HANDLE_INVESTIGATION_PROGRESS)
                // The id is copied because investigationId is cleared below before the IO
                // coroutine runs.
                val locId = investigationId
                lifecycleScope.launch(Dispatchers.IO) {
                    mainApp!!.cancelExport(locId)
                }
            } else {
                val newIntent = Intent(applicationContext, MainSpinnerActivity::class.java)
                newIntent.flags =
                        Intent.FLAG_ACTIVITY_CLEAR_TOP // Clear this activity so it wont be added to the backstack
                newIntent.putExtra("StartupSpinnerItemId", 5)
                startActivity(newIntent)
            }
            // Cleared in both the cancel and the open branch, so the next press starts a fresh
            // export.
            investigationId = null
        }
    }

    private fun formatDuration(durationMs: Long): String {

        return getString(R.string.export_Duration) + " " + TimeFormat.formatDuration(this, durationMs)

    }

    /**
     * Only TYPE_FROM and TYPE_TO map to a picker type. Any other value gives null, and
     * showTimePicker would then fail on !!.
     */
    private fun toSeekType(type: Int): EventTimeRules.EventTimeType? {

        return when (type) {
            TYPE_FROM -> EventTimeRules.EventTimeType.START_TIME
            TYPE_TO -> EventTimeRules.EventTimeType.END_TIME
            else -> null
        }

    }

    private fun onTimeLayoutClicked(view: View) {
        // Edits are refused while an unfinished export exists or while loading. Otherwise any
        // finished export is dropped, so the new range needs a new export.
        if ((investigationId != null && (progressBar == null || progressBar!!.progress != 101)) || (loadingView != null && loadingView!!.visibility != View.GONE)) {
            return
        }
        durationView?.text = formatDuration(duration)
        progressBar?.visibility = View.GONE
        createButton?.text = getString(R.string.investigation_create)
        investigationId = null
        if (view.id == R.id.layoutFrom) {
            showTimePicker(TYPE_FROM)
        } else if (view.id == R.id.layoutTo) {
            showTimePicker(TYPE_TO)
        }

    }

    /**
     * Clamps the pick so start never passes end. With endTime 50000 and a picked start of 60000,
     * playback seeks to 50000. The stored time does not change here; it changes when the next
     * frame arrives, because the flag is set.
     */
    private fun applySeekTime(type: Int, timestamp: Long) {

        var seekTime = timestamp
        when (type) {
            TYPE_FROM -> {
                if (timestamp > endTime) {
                    seekTime = endTime
                }
                startTimeInitialized = true
                seekVideo(seekTime)
            }
            TYPE_TO -> {
                if (timestamp < startTime) {
                    seekTime = startTime
                }
                endTimeInitialized = true
                seekVideo(seekTime)
            }
        }

    }

    private fun showTimePicker(type: Int) {

        //here we check if of 'from' or 'to' was selected, passing "toSeekType" we give a flag to "showDialog" to be correctly initialized

        if (type == TYPE_FROM) {
            // The dialog opens at the current start or end time, and its callback feeds
            // applySeekTime.
            AlarmActions.showDialog(this, object : EventTimeRules.TimeSelectedListener {
                override fun onTimeSelected(selectedtime: Long) {
                    applySeekTime(TYPE_FROM, selectedtime)
                }
            }, null, startTime, null, null, null, toSeekType(TYPE_FROM)!!)
        } else {
            AlarmActions.showDialog(this, object : EventTimeRules.TimeSelectedListener {
                override fun onTimeSelected(selectedtime: Long) {
                    applySeekTime(TYPE_TO, selectedtime)
                }
            }, null, endTime, null, null, null, toSeekType(TYPE_TO)!!)
        }

    }

    //On rotate, update the Preview panel
    private fun updateLayoutForOrientation(orientation: Int) {
        // Portrait shows the time block and hides the preview and seek bar, and landscape does the
        // reverse. Other orientation values leave visibility unchanged.
        when (orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                binding.time.visibility = View.VISIBLE
                binding.previewSection.visibility = View.GONE
                binding.seekBar.visibility = View.GONE
            }
            Configuration.ORIENTATION_LANDSCAPE -> {
                binding.time.visibility = View.GONE
                binding.previewSection.visibility = View.VISIBLE
                binding.seekBar.visibility = View.VISIBLE
            }
        }
    }

    private fun updateTimeText(timestamp: Long, textView: TextView?) {

        // Builds two lines, the time first and the medium date second, both in the default time
        // zone captured when the activity was created.
        val date = Date(timestamp)
        val sb = StringBuffer()
        val df = DateFormat.getTimeInstance()
        val dateFormat = android.text.format.DateFormat.getMediumDateFormat(this)
        df.timeZone = timeZone
        df.format(date, sb, fieldPosition)
        sb.append("\n")
        dateFormat.timeZone = timeZone
        dateFormat.format(date, sb, fieldPosition)
        textView?.text = sb

    }

    override fun onPlaybackUpdate(videoFrame: VideoFrame?) {
        // Frames without an image or with a count of 0 or less are skipped and leave both flags
        // set, so they wait for a usable frame.
        if (videoFrame?.image == null || videoFrame.count <= 0) {
            return
        }

        var updateControls = false

        // Each set flag consumes exactly one frame. The timestamp is stored, the text is updated
        // on the main thread, and the frame is drawn in the matching preview.
        if (startTimeInitialized) {
            startTimeInitialized = false
            startTime = videoFrame.timestamp
            lifecycleScope.launch(Dispatchers.Main) {
                updateTimeText(startTime, startTimeView)
            }
            startVideoView?.onPlaybackUpdate(videoFrame)
            updateControls = true
        }

        if (endTimeInitialized) {
            endTimeInitialized = false
            endTime = videoFrame.timestamp
            lifecycleScope.launch(Dispatchers.Main) {
                updateTimeText(endTime, endTimeView)
            }
            endVideoView?.onPlaybackUpdate(videoFrame)
            updateControls = true
        }

        // Controls are recalculated only when a start or end actually changed.
        if (updateControls) {
            updateControls()
        }

    }

    /**
     * Only sets the "Time" playback parameter on IO. The frame that follows reaches
     * onPlaybackUpdate, where the flag set by applySeekTime picks it up.
     */
    private fun seekVideo(timestamp: Long) {
        AppLog.debug(TAG, "Seek to time: " + timestamp + " (" + startTime + ", " + endTime + ")")

        lifecycleScope.launch(Dispatchers.IO) {
            mainApp!!.setPlaybackParameter(videoId, "Time", timestamp.toString())
        }

    }

    /**
     * updates UI controls in response to change in start and end times
     */
    private fun updateControls() {

        // Duration is computed on the calling thread before the main-thread block reads it.
        duration = endTime - startTime
        lifecycleScope.launch(Dispatchers.Main) {
            val appSettings = mainApp!!.appSettings
            val showMinimumDurationErrorMessage = appSettings != null && appSettings.isInvestigationExportSupported()
            var isVisible: Boolean

            // With export support, the button is enabled only at 4000 ms or more, so 3999 shows
            // the minimum-duration message. Without it, a zero duration needs exportJpeg, a
            // positive one needs exportAvi, and a negative one always disables.
            if (showMinimumDurationErrorMessage) {
                val minDuration = 4000 // milliseconds
                if (duration < minDuration) {
                    errorView?.visibility = View.VISIBLE
                    errorView?.setText(R.string.investigation_min_duration)
                    isVisible = false
                } else {
                    errorView?.visibility = View.GONE
                    isVisible = true
                }
            } else {
                isVisible = duration == 0L && exportJpeg
                if (duration > 0L) isVisible = exportAvi
            }
            createButton?.isEnabled = isVisible
            durationView?.text = formatDuration(duration)
        }

    }

    // Starts playback of the camera and registers this activity for its frames
    private fun loadVideo() {

        // A non-null videoId means playback already runs. stopVideo clears it at once, before
        // stopPlayback runs on the IO dispatcher.
        if (videoId != null) {
            return
        }
        lifecycleScope.launch(Dispatchers.IO) {
            // The start preview's current size is the requested frame size. A missing view gives
            // 0.
            val destWidth = startVideoView?.width ?: 0
            val destHeight = startVideoView?.height ?: 0
            var map: HashMap<*,*>?


            if (startTime == 0L) {
                map = mainApp!!.startPlayback(cameraId, null, destWidth, destHeight,
                    "Playback", false, ", create investigation")
            } else {
                val playParams = HashMap<String, String>()
                playParams["DestWidth"] = destWidth.toString()
                playParams["DestHeight"] = destHeight.toString()
                playParams["Time"] = startTime.toString()

                map = mainApp!!.startPlaybackWithParams(
                    cameraId,
                    null,
                    playParams,
                    "Playback",
                    false, ", create investigation"
                )


                // A missing or null entry reads as false.
                exportAvi = (map?.get("ExportAvi") as Boolean?) ?: false

                exportJpeg = (map?.get("ExportJpeg") as Boolean?) ?: false
            }


            // videoId is set inside the coroutine, after playback has started, from the result's
            // VideoId entry as text.
            videoId = map?.get("VideoId").toString()

            val locVideoId = videoId
            // On success this registers for frames and posts 100, which hides the loading view. On
            // failure it posts 101, which stops playback.
            val videoThread = mainApp!!.getVideoThread(locVideoId)
            if (videoThread == null) {
                AppLog.error(TAG, "From Video Thread has not been created!!!")
                handler.sendEmptyMessage(HANDLE_CREATE_VIDEOS_PROBLEM)
            } else {
                videoThread.addListener(this@CreateInvestigationActivity)
                handler.sendEmptyMessage(HANDLE_CREATE_VIDEOS_SUCCESSFUL)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateLayoutForOrientation(newConfig.orientation)

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Leaving the screen unregisters from connectivity changes and stops playback. onResume
     * reverses both.
     */
    override fun onPause() {
        super.onPause()

        ConnectivityStateReceiver.removeHandler(handler)
        stopVideo()

    }

    override fun onResume() {
        super.onResume()
        if (mainApp!!.hasFrameListener()) {
            mainApp!!.registerFrameListener(this)
        }

        AppLog.debug(TAG, "onResume(): ...")

        ConnectivityStateReceiver.addHandler(handler)
        // When connected, no export means loading shows until playback is ready, with the button
        // set to create. An existing export resumes polling through message 103.
        if (connectionState.isConnected()) {
            if (investigationId == null) {
                if (loadingView != null && videoId == null && loadingView != null) {
                    loadingView!!.visibility = View.VISIBLE
                }
                if (progressBar != null) {
                    progressBar!!.visibility = View.GONE
                }
                createButton?.setText(R.string.investigation_create)
            } else {
                handler.sendEmptyMessage(HANDLE_INVESTIGATION_PROGRESS)
            }
        }

        // This runs whether or not the connection is up, and it returns early if playback already
        // has an id.
        loadVideo()
    }

    override fun onStop() {
        super.onStop()
        // After onPause has already cleared videoId, this call only launches a coroutine with a
        // null id and stops nothing.
        stopVideo()
        handler.removeMessages(HANDLE_INVESTIGATION_PROGRESS)
    }

    /**
     * videoId is cleared on the calling thread so loadVideo can restart at once. The captured id
     * is stopped later on IO.
     */
    private fun stopVideo() {
        try {
            val locVideoId = videoId
            videoId = null
            lifecycleScope.launch(Dispatchers.IO) {
                locVideoId?.let {
                    mainApp!!.stopPlayback(it)
                }
            }

        } catch (e: Exception) {
            AppLog.errorWithException(TAG, "Exception while stopping video", e)
        }
    }

    /**
     * Performs one poll. Progress 0..100 updates the bar and schedules another poll only while
     * playback runs. 101 posts completion. A negative value posts completion carrying an error
     * string. Values above 101 post nothing, so polling ends.
     */
    private fun refreshInvestigation() {
        if (!ServerFeatures.isInvestigationSupported()) {
            return
        }

        lifecycleScope.launch(Dispatchers.IO) {

            try {
                AppLog.debug(TAG, "Refresh current investigation: $investigationId")
                val items = mainApp!!.getInvestigationItems(investigationId, false)
                        ?: return@launch
                val item = items.firstOrNull() as ServerItem? ?: return@launch
                val progress = item.progress
                if (progress in 0..100) {
                    launch(Dispatchers.Main) {
                        progressBar?.progress = progress
                    }
                    if (videoId != null) {
                        // The next poll comes 24 * 100 = 2400 ms later.
                        handler.sendEmptyMessageDelayed(HANDLE_INVESTIGATION_PROGRESS, (24 * 100).toLong())
                    }
                } else if (progress == 101) {
                    handler.sendEmptyMessage(HANDLE_INVESTIGATION_COMPLETED)
                } else if (progress < 0) {
                    val message = Message()
                    message.what = HANDLE_INVESTIGATION_COMPLETED
                    // A String in obj is what makes message 104 treat the export as failed.
                    message.obj = getString(InvestigationErrors.messageRes(progress))
                    handler.sendMessage(message)
                }
            } catch (e: Exception) {
                // a failed refresh is ignored
            }
        }
    }

    /**
     * The cases 100 to 104 are literals equal to the companion constants, so changing a constant
     * does not change which case runs.
     */
    private inner class CreateInvestigationHandler(looper: Looper?) : Handler(looper!!) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                100 -> loadingView?.visibility = View.GONE
                101 -> {
                    AppLog.error(TAG, "Problems while creating videos...")
                    stopVideo()
                }
                // 102 switches to the creating state. The button now reads cancel, and the first
                // poll starts.
                102 -> {
                    durationView?.text = getString(R.string.investigation_creating)
                    errorView?.visibility = View.GONE
                    progressBar?.visibility = View.VISIBLE
                    createButton?.setText(R.string.investigation_cancel)
                    refreshInvestigation()
                }
                103 -> {
                    refreshInvestigation()
                }
                // A connection change shows loading, stops polling and stops playback.
                // HANDLE_CONTINUE_VIDEO restarts both.
                CONNECTION_STATE_CHANGED_HANDLE -> {
                    loadingView?.visibility = View.VISIBLE
                    removeMessages(HANDLE_INVESTIGATION_PROGRESS)
                    stopVideo()
                }
                HANDLE_CONTINUE_VIDEO -> {
                    loadVideo()
                    sendEmptyMessage(HANDLE_INVESTIGATION_PROGRESS)
                }
                104 -> {
                    // On failure the export is cancelled with the copied id and investigationId is
                    // cleared, so the button creates again.
                    if (msg.obj is String) {
                        progressBar?.visibility = View.GONE
                        progressBar?.progress = 0
                        durationView?.text = getString(R.string.investigation_failed)
                        errorView?.visibility = View.VISIBLE
                        errorView?.text = msg.obj as String

                        createButton?.text = getString(R.string.investigation_create)

                        val locId = investigationId
                        lifecycleScope.launch(Dispatchers.IO) {
                            mainApp!!.cancelExport(locId)
                        }

                        investigationId = null
                    } else {
                        // Setting progress to 101 is the completion mark that onCreateClicked and
                        // onTimeLayoutClicked check, and the button now opens the result.
                        durationView?.text = getString(R.string.investigation_completed)
                        progressBar?.progress = 101
                        createButton?.text = getString(R.string.investigation_open)
                    }
                }
           }
        }
    }

    companion object {
        private val TAG = CreateInvestigationActivity::class.java.simpleName
        private const val TYPE_FROM = 1
        private const val TYPE_TO = 2
        /**
         * Message codes for the handler. Codes 100 to 104 are also written as literals in
         * handleMessage.
         */
        private const val HANDLE_CREATE_VIDEOS_PROBLEM = 101
        private const val HANDLE_INVESTIGATION_CREATING = 102
        private const val HANDLE_INVESTIGATION_PROGRESS = 103
        private const val HANDLE_INVESTIGATION_COMPLETED = 104
        private const val CONNECTION_STATE_CHANGED_HANDLE = 1000
        private const val HANDLE_CONTINUE_VIDEO = 1003
        private const val HANDLE_CREATE_VIDEOS_SUCCESSFUL = 100
    }
}
