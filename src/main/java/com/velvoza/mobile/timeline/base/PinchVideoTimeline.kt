/*
 * Draws a zoomable video timeline as a custom view. On each draw it works out the visible time
 * window around the current time, lays out scale ticks and paints video event bars, bookmarks and
 * event lines. When the InternalEventController is active it also overlays the internal event
 * range and its start, inner and end markers. Every drawn element is also reported to a
 * TimelineRenderer, whose output becomes the view's content description. Time changes go through
 * onTimeSet, which clamps the time and notifies CurrentTimeListener, and touch-ups on marker hit
 * boxes are reported through OnEventTimeClickListener.
 */
package com.velvoza.mobile.timeline.base

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.util.SparseArray
import android.view.MotionEvent

import androidx.core.content.res.ResourcesCompat

import com.velvoza.mobile.R

import g8.StyleableAttrs

import ga.ListUtils

import p9.InternalEventMode
import p9.MarkerEvent2
import p9.VideoEvent

import q9.CurrentEventsListener
import q9.CurrentTimeListener
import q9.InternalModeListener
import q9.OnEventTimeClickListener

import r9.ColorUtils
import r9.InternalEventController
import r9.TimeScaleStep
import r9.TimelineRenderer

import u9.ActionBarHelper

import ua.MathUtils

import xa.ClampUtils
import xa.ClosedTimeRange

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Also acts as the InternalEventController's listener, so the controller can ask for a redraw and
 * push event updates back into this view.
 */
class PinchVideoTimeline(ctx: Context, attrs: AttributeSet) : BaseTimeline(ctx, attrs),
    InternalEventController.InternalEventListener {
    /**
     * Editing flag that switches every layout percentage below between its editing and normal
     * value and enables icon drawing and marker touch handling.
     */
    private var internalEditing = false


    /**
     * Bounds of the event range asked for from the current-events listener, in the same units as
     * timelineCurrentTime; zero means nothing has been requested yet.
     */
    private var requestedEventsStart: Long = 0
    private var requestedEventsEnd: Long = 0
    /**
     * Distances before and after the current time that a new request covers, recomputed from the
     * visible window on every draw.
     */
    private var eventsBeforeTimeSpan: Long = 0
    private var eventsAfterTimeSpan: Long = 0
    /**
     * Margin kept between the visible window and the requested range edges; reaching it triggers a
     * new request.
     */
    private var smoothSpan: Long = 0L
    var currentEventsListener: CurrentEventsListener? = null
    /**
     * Updated together with latestVideoEventEnd each time videoEvents is assigned.
     */
    private var earliestVideoEventStart: Long = 0L
    var currentTimeListener: CurrentTimeListener? = null

    /**
     * Variables used for optimizing scale drawing
     */
    private val scaleSteps = SparseArray<TimeScaleStep>()
    /**
     * Number of visible-window widths loaded on each side of the current time; only positive
     * values are accepted by setLoadedEventsScreens.
     */
    private var loadedEventsScreens = 3
    /**
     * Fraction of the visible window used as smoothSpan; setSmoothLoadingFactor only accepts
     * values from 0 to 1.
     */
    private var smoothLoadingFactor: Double = 0.15
    private var latestVideoEventEnd = Long.MAX_VALUE
    /**
     * Shown in place of the scale labels when the timeline is not scrollable; setting it redraws
     * the view.
     */
    var centerTimelineText: String = ""
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Events
     */
    var videoEvents: List<VideoEvent> = ArrayList()
        set(value) {
            field = value
            // An empty list leaves the earliest start at 0 and the latest end at Long.MAX_VALUE
            // instead of throwing.
            earliestVideoEventStart = value.minByOrNull { it.startTime }?.startTime ?: 0L
            latestVideoEventEnd = value.maxByOrNull { it.endTime }?.endTime ?: Long.MAX_VALUE
            invalidate()
        }

    var markerEvents: List<MarkerEvent2> = ArrayList()
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Bookmark Variables
     */
    private val bookmarkWidth = ActionBarHelper.dpToPx(8)
    private val bookmarkPadding = ActionBarHelper.dpToPx(4)

    /**
     * Filtered from markerEvents on every read, so each access builds a new list holding only
     * Bookmark kinds.
     */
    private val bookmarkEvents: List<MarkerEvent2>
        get() {
            val bookmarks = mutableListOf<MarkerEvent2>()
            for (markerEvent in markerEvents) {
                if (markerEvent.kind is MarkerEvent2.Kind.Bookmark) {
                    bookmarks.add(markerEvent)
                }
            }
            return bookmarks
        }

    /**
     * Bookmark Drawing
     */
    private val bookmarkIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_bookmark_timeline, null)
    /**
     * Vertical bounds are fractions of the view height; in editing mode bookmarks move up and stop
     * short of the bottom edge.
     */
    private val bookmarkTopPercentage
        get() = if (internalEditing) 0.65f else 0.7f
    private val bookmarkBottomPercentage
        get() = if (internalEditing) 0.95f else 1f


    /**
     * Time Line Drawing
     */
    private val timeTextTopPercentage
        get() = if (internalEditing) 0.4f else 0.3f

    private val timeLineTopPercentage
        get() = if (internalEditing) 0.55f else 0.5f


    /**
     *  Helper class for determining the bounds of marker icons
     *  and their hit areas.
     */
    private class TimeBounds(private val left: Int, private val top: Int, private val right: Int, private val bottom: Int) {

        fun getBottom(): Int {
            return bottom
        }

        fun getLeft(): Int {
            return left
        }

        fun getRight(): Int {
            return right
        }

        fun getTop(): Int {
            return top
        }
    }

    /**
     * Rectangular Event Drawing
     */
    private val rectangularEventTopPercentage
        get() = if (internalEditing) 0.55f else 0.5f
    private val rectangularEventBottomPercentage
        get() = if (internalEditing) 0.9f else 1f

    /**
     * Event lines span the same vertical band as rectangular events in both modes.
     */
    private val eventVerticalLineTopPercentage
        get() = if (internalEditing) 0.55f else 0.5f
    private val eventVerticalLineBottomPercentage
        get() = if (internalEditing) 0.9f else 1f

    /**
     * Audio out and audio in bars are stacked thin strips near the bottom; audio in sits directly
     * below audio out in both modes.
     */
    private val audioOutTopPercentage
        get() = if (internalEditing) 0.8f else 0.9f
    private val audioOutBottomPercentage
        get() = if (internalEditing) 0.85f else 0.95f

    private val audioInTopPercentage
        get() = if (internalEditing) 0.85f else 0.95f
    private val audioInBottomPercentage
        get() = if (internalEditing) 0.9f else 1f

    /**
     * Collects the drawn elements for the content description.
     */
    private val timelineRenderer = TimelineRenderer()
    
    /**
     * These are for the timeline editing modes.
     */
    private val internalEventController = InternalEventController(this)
    var onEventTimeClickListener: OnEventTimeClickListener? = null
    private val iconWidth = ActionBarHelper.dpToPx(8)
    private val iconPadding = ActionBarHelper.dpToPx(4)
    private val startTimeIcon
        get() = if (internalEventController.isStartTimeSelected()) startTimeSelectedIcon else startTimeDeselectedIcon
    private val startTimeSelectedIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_timeline_start_time_selected, null)
    private val startTimeDeselectedIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_timeline_start_time_deselected, null)
    private val endTimeIcon
        get() = if (internalEventController.isEndTimeSelected()) endTimeSelectedIcon else endTimeDeselectedIcon
    private val endTimeSelectedIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_timeline_end_time_selected, null)
    private val endTimeDeselectedIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_timeline_end_time_deselected, null)
    private val innerTimeIcon
        get() = if (internalEventController.isInnerTimeSelected()) innerTimeSelectedIcon else innerTimeDeselectedIcon
    private val innerTimeSelectedIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_timeline_inner_time_selected, null)
    private val innerTimeDeselectedIcon = ResourcesCompat.getDrawable(resources, R.drawable.ic_timeline_inner_time_deselected, null)
    /**
     * Draw order of the internal event markers; as a LinkedHashSet it keeps insertion order, and
     * bringSelectedTimeToFront moves the selected id to the end so it is drawn last, on top.
     */
    private val eventTypeOrder = linkedSetOf("EventStartTime", "EventEndTime", "EventInnerTime")
    private val lineWidth = ActionBarHelper.dpToPx(2)

    /**
     * When false and the internal event controller is active, events and markers are clipped to
     * the internal event's start and end times.
     */
    var drawEventsOutsideInternalEvents = false
    private var bookmarksEnabled = false
    var drawFillColorInsideInternalEventEdit = true
    /**
     * Reused for rectangles in the internal overlay so onDraw allocates no RectF per frame.
     */
    private val rectBuffer = RectF()

    private var scrollableColor: Int
    private var fixedColor: Int
    private var defaultColor: Int
    private var shadeColor: Int
    private var internalEventColor: Int
    private var audioOutColor: Int
    private var audioInColor: Int
    private var motionEventColor: Int
    private var rectangularEventColor: Int
    private var markerColor: Int
    private var internalRangeColor: Int
    private var internalFillColor: Int
    private var centerLineColor: Int

    init {
        // Each getColor index refers to an entry of the StyleableAttrs.PinchVideoTimeline array
        // and the second argument is used when the attribute is not set.
        val array = context.obtainStyledAttributes(attrs, StyleableAttrs.PinchVideoTimeline)
        scrollableColor = array.getColor(0, -1)
        fixedColor = array.getColor(5, ColorUtils.withAlpha(-1, 50))
        defaultColor = array.getColor(1, -16777216)
        shadeColor = array.getColor(6, ColorUtils.withAlpha(-16777216, 120))
        internalEventColor = array.getColor(11, -1)
        audioOutColor = array.getColor(2, -16711936)
        audioInColor = array.getColor(13, -16776961)
        motionEventColor = array.getColor(12, -65536)
        rectangularEventColor = array.getColor(4, -65281)
        markerColor = array.getColor(14, -256)
        internalRangeColor = array.getColor(8, -7829368)
        internalFillColor = array.getColor(10, 0)
        centerLineColor = array.getColor(9, -7829368)
        centerTimelineText = array.getString(3) ?: ""
        paint.textSize = array.getDimension(7, 32f)
        paint.strokeWidth = 4f
        // The typed array must be recycled after the last read; no values may be read from it past
        // this call.
        array.recycle()
    }

    /**
     * Events whose span includes currentTime, with both ends inclusive, rebuilt on every read.
     */
    private val currentEvents: List<VideoEvent>
        get() {
            val currentEvents = mutableListOf<VideoEvent>()
            for (videoEvent in videoEvents) {
                val start = videoEvent.startTime
                val end = videoEvent.endTime
                if (start <= currentTime && end >= currentTime) {
                    currentEvents.add(videoEvent)
                }
            }
            return currentEvents
        }

    /**
     * True when no internal event is active or when events outside it are drawn anyway; only when
     * false do the clip helpers change anything.
     */
    private val isShowingAllEvents: Boolean
        get() = !internalEventController.isActive() || drawEventsOutsideInternalEvents

    /**
     * Marks a marker outside the internal event range by setting its time to -1 on the passed
     * object itself. Callers must save the original time first and put it back, or the marker
     * stays at -1 in markerEvents.
     */
    private fun clipBookmarkTime(marker: MarkerEvent2): MarkerEvent2 {
        if (!isShowingAllEvents) {
            val closedRange = ClosedTimeRange(
                internalEventController.startTime,
                internalEventController.endTime
            )
            val startTime = closedRange.first
            val endTime = closedRange.last
            val bookMarkTime = marker.time
            // The range check includes both ends, so a marker exactly on the start or end time is
            // kept.
            if (startTime <= bookMarkTime && bookMarkTime <= endTime) { /* Keep the event as is */
            } else {
                /* Clip the event time */
                marker.time = -1
            }
        }
        return marker
    }

    /**
     * Clamps the event's start and end into the internal event range by writing to the passed
     * event. Example: range 5000 to 9000 and event 3000 to 7000 becomes 5000 to 7000. Callers
     * restore the original times after reading the clipped ones.
     */
    private fun clipVideoEventTime(videoEvent: VideoEvent): VideoEvent {
        if (!isShowingAllEvents) {
            val internalEventStartTime = internalEventController.startTime
            val internalEventEndTime = internalEventController.endTime

            /* Clip the event times */
            if (internalEventStartTime > internalEventEndTime) {
                return videoEvent
            }
            val internalEventRange = ClosedTimeRange(
                internalEventStartTime,
                internalEventEndTime
            )
            videoEvent.startTime = ClampUtils.coerceIn(
                videoEvent.startTime,
                internalEventRange
            )
            videoEvent.endTime = ClampUtils.coerceIn(
                videoEvent.endTime,
                internalEventRange
            )
        }
        return videoEvent
    }

    /**
     * Shades from the internal end time to the timeline end, stopping at the view's right edge.
     */
    private fun drawInternalEndShade(canvas: Canvas) {
        if (internalEventController.hasEndTime()) {
            val internalEventEndTimePixels =
                timeToX(internalEventController.endTime / 1000).toFloat()
            // Skipped when the end time lies at or past the right edge, because nothing after it
            // is visible.
            if (internalEventEndTimePixels < width) {
                paint.color = shadeColor
                val maxTime = ClampUtils.coerceAtMost(
                    timeToX(timelineEndTime).toFloat(),
                    width.toFloat()
                )
                rectBuffer.set(internalEventEndTimePixels, 0f, maxTime, height.toFloat())
                canvas.drawRect(rectBuffer, paint)
            }
        }
    }

    /**
     * Mirror of drawInternalEndShade: shades from the timeline start, or the left edge, up to the
     * internal start time.
     */
    private fun drawInternalStartShade(
        canvas: Canvas,
    ) {
        if (internalEventController.hasStartTime()) {
            val internalEventStartXPixels =
                timeToX(internalEventController.startTime / 1000).toFloat()
            // Skipped when the start time is at or left of the view's left edge.
            if (internalEventStartXPixels > 0) {
                paint.color = shadeColor
                val minTime = ClampUtils.coerceAtLeast(
                    timeToX(timelineStartTime).toFloat(),
                    0f
                )
                rectBuffer.set(minTime, 0f, internalEventStartXPixels, height.toFloat())
                canvas.drawRect(rectBuffer, paint)
            }
        }
    }

    /**
     * Bookmarks outside the internal range are skipped. endBookmarks is only reported when the
     * list is non-empty, because of the early return.
     */
    private fun drawBookmarks(canvas: Canvas, bookmarkEvents: List<MarkerEvent2>) {
        if (bookmarkEvents.isEmpty()) {
            return
        }
        for (marker in bookmarkEvents) {
            // The original time is kept so the -1 written by clipBookmarkTime can be undone before
            // skipping.
            val originalTime = marker.time
            val clippedMarker = clipBookmarkTime(marker)
            if (clippedMarker.time == -1L) {
                marker.time = originalTime
                continue
            }
            /* If we have a bookmark draw it */
            val bookmarkBounds = getBookmarkBounds(marker)
            bookmarkIcon?.setBounds(
                bookmarkBounds.getLeft(),
                bookmarkBounds.getTop(),
                bookmarkBounds.getRight(),
                bookmarkBounds.getBottom()
            )
            bookmarkIcon?.draw(canvas)
            timelineRenderer.addBookmark(
                bookmarkBounds.getLeft(),
                bookmarkBounds.getRight(),
                bookmarkBounds.getTop(),
                bookmarkBounds.getBottom(),
                width
            )
        }
        timelineRenderer.endBookmarks()
    }

    /**
     * In editing mode the start time is shown as an icon whose look depends on whether it is
     * selected. Otherwise it is drawn as a full-height bar starting at the time.
     */
    private fun drawStartTimeMarker(
        canvas: Canvas
    ) {
        if (internalEventController.hasStartTime()) {
            val startTime = internalEventController.startTime
            if (internalEditing) {
                val icon = startTimeIcon
                if (icon != null) {
                    val bounds = getEventMarkerBounds(startTime)
                    icon.setBounds(bounds.getLeft(), bounds.getTop(), bounds.getRight(), bounds.getBottom())
                    icon.draw(canvas)
                    timelineRenderer.addTimeIcon(
                        internalEventController.timeDescription("EventStartTime"),
                        bounds.getLeft(),
                        bounds.getRight(),
                        bounds.getTop(),
                        bounds.getBottom(),
                        width
                    )
                }
            } else {
                paint.color = internalEventColor
                val startXPixels = timeToX(startTime / 1000).toFloat()
                // The bar extends 2% of upi in time to the right of the start; with upi 500 it
                // covers 10 time units.
                val endXPixels = timeToX(startTime / 1000 + (upi * 0.02).toInt()).toFloat()
                rectBuffer.set(startXPixels, 0f, endXPixels, height.toFloat())
                canvas.drawRect(rectBuffer, paint)
                timelineRenderer.addStartTimeMarker(startXPixels, endXPixels, height.toFloat(), 0f, width)
            }
        }
    }

    /**
     * All lines are painted with the first line's custom color, or markerColor when it has none,
     * so mixed colors in one list are not shown.
     */
    private fun drawEventLines(canvas: Canvas, eventLines: List<MarkerEvent2>) {
        if (eventLines.isEmpty()) {
            return
        }
        val customColor = (ListUtils.first(eventLines) as MarkerEvent2).kind.color
        paint.color = customColor ?: markerColor
        for (eventLine in eventLines) {

            /* Clip the times if showing only internal events */
            val originalTime = eventLine.time
            val eventClippedLine = clipBookmarkTime(eventLine)
            if (eventClippedLine.time == -1L) {
                eventLine.time = originalTime
                continue
            }
            // Each line is a thin rectangle reaching 1% of upi on both sides of the marker time;
            // with upi 200 it spans from time - 2 to time + 2.
            val startTime = eventClippedLine.time / 1000
            val startXPixels = timeToX(startTime - (upi * 0.01).toInt()).toFloat()
            val endXPixels = timeToX(startTime + (upi * 0.01).toInt()).toFloat()
            canvas.drawRect(
                startXPixels,
                height * eventVerticalLineTopPercentage,
                endXPixels,
                height * eventVerticalLineBottomPercentage,
                paint
            )
        }
    }

    /**
     * Draws audio-in events as thin strips using the first event's color or audioInColor, after
     * clipping each event to the internal range when required.
     */
    private fun drawAudioInEvents(canvas: Canvas, audioInEvents: List<VideoEvent>) {
        if (audioInEvents.isEmpty()) {
            return
        }
        val customColor = (ListUtils.first(audioInEvents) as VideoEvent).kind.color
        paint.color = customColor ?: audioInColor
        for (audioInEvent in audioInEvents) {
            /* Clip the times if showing only internal events */
            val originalStartTime = audioInEvent.startTime
            val originalEndTime = audioInEvent.endTime
            // Clipping mutates the event, so the original times are read first and written back
            // straight after the clipped values are taken.
            val clippedEvent = clipVideoEventTime(audioInEvent)
            val startTime = clippedEvent.startTime
            val endTime = clippedEvent.endTime
            audioInEvent.startTime = originalStartTime
            audioInEvent.endTime = originalEndTime
            val eventStartXPixels = timeToX(startTime / 1000).toFloat()
            val eventEndXPixels = timeToX(endTime / 1000).toFloat()
            val top = audioInTopPercentage * height
            val bottom = audioInBottomPercentage * height
            rectF.set(eventStartXPixels, top, eventEndXPixels, bottom)
            canvas.drawRect(rectF, paint)
            timelineRenderer.addAudioInEvent(
                eventStartXPixels,
                eventEndXPixels,
                top,
                bottom,
                width
            )
        }
        timelineRenderer.endAudioInEvents()
    }

    /**
     * Same flow as drawAudioInEvents, but using the audio-out strip and audioOutColor.
     */
    private fun drawAudioOutEvents(canvas: Canvas, audioOutEvents: List<VideoEvent>) {
        if (audioOutEvents.isEmpty()) {
            return
        }
        val customColor = (ListUtils.first(audioOutEvents) as VideoEvent).kind.color
        paint.color = customColor ?: audioOutColor
        for (audioOutEvent in audioOutEvents) {
            /* Clip the times if showing only internal events */
            val originalStartTime = audioOutEvent.startTime
            val originalEndTime = audioOutEvent.endTime
            val clippedEvent = clipVideoEventTime(audioOutEvent)
            val startTime = clippedEvent.startTime
            val endTime = clippedEvent.endTime
            audioOutEvent.startTime = originalStartTime
            audioOutEvent.endTime = originalEndTime
            val eventStartXPixels = timeToX(startTime / 1000).toFloat()
            val eventEndXPixels = timeToX(endTime / 1000).toFloat()
            val top = audioOutTopPercentage * height
            val bottom = audioOutBottomPercentage * height
            rectF.set(eventStartXPixels, top, eventEndXPixels, bottom)
            canvas.drawRect(rectF, paint)
            timelineRenderer.addAudioOutEvent(
                eventStartXPixels,
                eventEndXPixels,
                top,
                bottom,
                width
            )
        }
        timelineRenderer.endAudioOutEvents()
    }

    /**
     * Motion events follow the same clip-and-restore pattern as the other event kinds but use a
     * shorter bar inside the rectangular band.
     */
    private fun drawMotionEvents(canvas: Canvas, motionEvents: List<VideoEvent>) {
        if (motionEvents.isEmpty()) {
            return
        }
        val customColor = (ListUtils.first(motionEvents) as VideoEvent).kind.color
        paint.color = customColor ?: motionEventColor
        for (motionEvent in motionEvents) {
            /* Clip the times if showing only internal events */
            val originalStartTime = motionEvent.startTime
            val originalEndTime = motionEvent.endTime
            val clippedEvent = clipVideoEventTime(motionEvent)
            val startTime = clippedEvent.startTime
            val endTime = clippedEvent.endTime
            motionEvent.startTime = originalStartTime
            motionEvent.endTime = originalEndTime
            val eventStartXPixels = timeToX(startTime / 1000).toFloat()
            val eventEndXPixels = timeToX(endTime / 1000).toFloat()
            val t = if (internalEditing) 4 else 3
            // height is an Int, so height / t is integer division. Example: height 300 not editing
            // gives t 3 and top 0.5 * 400 = 200 with bottom 300; editing gives 0.55 * 375 = 206.25
            // with bottom 270.
            val top = rectangularEventTopPercentage * (height + height / t)
            val bottom = rectangularEventBottomPercentage * height
            rectF.set(eventStartXPixels, top, eventEndXPixels, bottom)
            canvas.drawRect(rectF, paint)
            timelineRenderer.addMotionEvent(
                eventStartXPixels,
                eventEndXPixels,
                top,
                bottom,
                width
            )
        }
        timelineRenderer.endMotionEvents()
    }

    /**
     * Rectangular events fill the whole band between the rectangular top and bottom percentages.
     */
    private fun drawRectangularEvents(
        canvas: Canvas,
        rectangularEvents: List<VideoEvent>,
    ) {
        if (rectangularEvents.isEmpty()) {
            return
        }
        val customColor = (ListUtils.first(rectangularEvents) as VideoEvent).kind.color
        paint.color = customColor ?: rectangularEventColor
        for (rectangularEvent in rectangularEvents) {
            /* Clip the times if showing only internal events */
            val originalStartTime = rectangularEvent.startTime
            val originalEndTime = rectangularEvent.endTime
            val clippedEvent = clipVideoEventTime(rectangularEvent)
            val startTime = clippedEvent.startTime
            val endTime = clippedEvent.endTime
            rectangularEvent.startTime = originalStartTime
            rectangularEvent.endTime = originalEndTime
            val eventStartXPixels = timeToX(startTime / 1000).toFloat()
            val eventEndXPixels = timeToX(endTime / 1000).toFloat()
            val top = rectangularEventTopPercentage * height
            val bottom = rectangularEventBottomPercentage * height
            rectF.set(eventStartXPixels, top, eventEndXPixels, bottom)
            canvas.drawRect(rectF, paint)
            timelineRenderer.addRectangularEvent(
                eventStartXPixels,
                eventEndXPixels,
                top,
                bottom,
                width
            )
        }
        timelineRenderer.endRectangularEvents()
    }

    override fun redraw() {
        invalidate()
    }

    /**
     * Ids that match none of the three names are ignored.
     */
    private fun drawEventMarker(eventId: String, canvas: Canvas) {
        when (eventId) {
            "EventStartTime" -> drawStartTimeMarker(canvas)
            "EventInnerTime" -> drawInnerTimeMarker(canvas)
            "EventEndTime" -> drawEndTimeMarker(canvas)
        }
    }

    /**
     * Editing mode draws the end-time icon; otherwise a full-height bar ends at the end time,
     * extending 2% of upi to its left.
     */
    private fun drawEndTimeMarker(canvas: Canvas) {
        if (internalEventController.hasEndTime()) {
            val endTime = internalEventController.endTime
            if (internalEditing) {
                val icon = endTimeIcon
                if (icon != null) {
                    val bounds = getEventMarkerBounds(endTime)
                    icon.setBounds(bounds.getLeft(), bounds.getTop(), bounds.getRight(), bounds.getBottom())
                    icon.draw(canvas)
                    timelineRenderer.addTimeIcon(
                        internalEventController.timeDescription("EventEndTime"),
                        bounds.getLeft(),
                        bounds.getRight(),
                        bounds.getTop(),
                        bounds.getBottom(),
                        width
                    )
                }
            } else {
                paint.color = internalEventColor
                val endXPixels = timeToX(endTime / 1000).toFloat()
                val startXPixels =
                    timeToX(endTime / 1000 - (upi * 0.02).toInt()).toFloat()
                // The indexed assignment is RectF.set(left, top, right, bottom) written as an
                // operator call, here covering the full height.
                rectBuffer[startXPixels, 0f, endXPixels] = height.toFloat()
                canvas.drawRect(rectBuffer, paint)
                timelineRenderer.addEndTimeMarker(startXPixels, endXPixels, height.toFloat(), 0f, width)
            }
        }
    }

    /**
     * The inner time has no non-editing form; it is drawn only as an icon while editing.
     */
    private fun drawInnerTimeMarker(canvas: Canvas) {
        if (internalEventController.hasInnerTime() && internalEditing) {
            val icon = innerTimeIcon
            if (icon != null) {
                val bounds = getEventMarkerBounds(internalEventController.innerTime)
                icon.setBounds(bounds.getLeft(), bounds.getTop(), bounds.getRight(), bounds.getBottom())
                icon.draw(canvas)
                timelineRenderer.addTimeIcon(
                    internalEventController.timeDescription("EventInnerTime"),
                    bounds.getLeft(),
                    bounds.getRight(),
                    bounds.getTop(),
                    bounds.getBottom(),
                    width
                )
            }
        }
    }

    /**
     * The icon is centered horizontally on the time's x position and runs from 47% of the height
     * to the bottom. Example: x 100 and iconWidth 24 gives left 88 and right 112.
     */
    private fun getEventMarkerBounds(time: Long): TimeBounds {
        return TimeBounds(
            timeToX(time / 1000).toInt() - iconWidth / 2,
            (height * 0.47f).toInt(),
            timeToX(time / 1000).toInt() - iconWidth / 2 + iconWidth,
            (height * 1f).toInt()
        )
    }

    /**
     * Order matters: the range fill and shades go under the center line, and the markers are drawn
     * last so they stay on top.
     */
    private fun drawInternalEvents(canvas: Canvas) {
        drawInternalEventRange(canvas)
        drawInternalStartShade(canvas)
        drawInternalEndShade(canvas)
        drawCenterLine(canvas)
        // Must run before the marker loop so the selected marker is the last one drawn.
        bringSelectedTimeToFront()
        for (eventId in eventTypeOrder) {
            drawEventMarker(eventId, canvas)
        }
    }

    /**
     * Leaves the order unchanged when nothing is selected or the selected id is already last.
     */
    private fun bringSelectedTimeToFront() {
        val selectedId = getSelectedTimeId()
        if (selectedId != null && ListUtils.last(eventTypeOrder) != selectedId) {
            eventTypeOrder.remove(selectedId)
            eventTypeOrder.add(selectedId)
        }
    }

    /**
     * A lineWidth-wide bar centered on the view's horizontal middle, between 40% and 65% of the
     * height, shown only while editing an existing internal event.
     */
    private fun drawCenterLine(canvas: Canvas) {
        if (internalEditing && hasInternalEvent()) {
            val lineCenter = width / 2
            val right = lineCenter - lineWidth / 2
            val left = right + lineWidth
            val top = height * 0.40f
            val bottom = height * 0.65f
            paint.color = centerLineColor
            rectBuffer.set(right.toFloat(), bottom, left.toFloat(), top)
            canvas.drawRect(rectBuffer, paint)
            timelineRenderer.addCenterLine(
                right.toFloat(),
                left.toFloat(),
                top,
                bottom,
                width
            )
        }
    }

    /**
     * Needs editing mode and both a start and an end time; the optional fill covers the full
     * height between them.
     */
    private fun drawInternalEventRange(canvas: Canvas) {
        if (!internalEditing || !internalEventController.hasStartTime() || !internalEventController.hasEndTime()) {
            return
        }
        val startTime = internalEventController.startTime
        val endTime = internalEventController.endTime
        val startXPixels = timeToX(startTime / 1000).toFloat()
        val endXPixels = timeToX(endTime / 1000).toFloat()
        if (drawFillColorInsideInternalEventEdit) {
            paint.color = internalFillColor
            rectBuffer[startXPixels, 0f, endXPixels] = height.toFloat()
            canvas.drawRect(rectBuffer, paint)
        }
        paint.color = internalRangeColor
        // Two thin bands mark the range: one just under the middle of the height, one near the
        // bottom.
        rectBuffer[startXPixels, height * 0.47f, endXPixels] = height * 0.495f
        canvas.drawRect(rectBuffer, paint)
        rectBuffer[startXPixels, height * 0.96f, endXPixels] = height * 0.98499995f
        canvas.drawRect(rectBuffer, paint)
    }

    fun hasInternalEvent(): Boolean {
        return internalEventController.hasInternalEvent()
    }

    /**
     * Enters the controller mode first and then sets the editing flag, so the redraw already uses
     * the editing layout.
     */
    fun startInternalMode(internalMode: InternalEventMode) {
        enterInternalMode(null, internalMode)
        internalEditing = true
        redraw()
    }

    /**
     * Only the mode is passed to the controller; the callback argument is not used.
     */
    fun enterInternalMode(callback: InternalModeListener?, internalMode: InternalEventMode) {
        internalEventController.enterMode(internalMode)
    }

    /**
     * Turning editing off also exits the controller mode; turning it on only sets the flag and
     * keeps the current mode.
     */
    fun setInternalEditing(internalEditing: Boolean) {
        if (!internalEditing) {
            exitInternalMode()
        } else {
            this.internalEditing = true
        }
        redraw()
    }

    fun exitInternalMode() {
        internalEventController.exitMode()
        internalEditing = false
    }

    fun isInternalSelectionActive(): Boolean {
        return internalEventController.isActive()
    }

    /**
     * Non-user requests are dropped while the user is scrolling so programmatic updates don't
     * fight the gesture.
     */
    override fun scrollToTime(newTime: Long, fromUser: Boolean) {
        if (scrolling && !fromUser) {
            return
        }
        onTimeSet(newTime)
    }

    /**
     * A disabled timeline is drawn semi-transparent and loses all events and markers; the setters
     * on those lists trigger the redraw.
     */
    fun setScrollMode(enabled: Boolean) {
        if (enabled) {
            alpha = 1f
        } else {
            alpha = 0.8f
        }
        scrollable = enabled
        if (!enabled) {
            videoEvents = ArrayList()
            markerEvents = ArrayList()
        }
    }

    override fun onEventUpdated(event: VideoEvent) {}
    /**
     * Clamps the requested time into the timeline bounds, or into the locked internal event bounds
     * when the controller is locked. It updates state only when the value divided by 1000 changes.
     * Example: 12300 then 12800 both give 12, so the second call leaves realTime at 12300 and
     * fires no listener.
     */
    override fun onTimeSet(newTime: Long) {
        var start = timelineStartTime
        var end = timelineEndTime
        if (internalEventController.isLocked()) {
            start = internalEventLockedStartTime
            end = internalEventLockedEndTime
        }
        val crtTime = max(min(newTime, end), start)
        // Set the current timeline time.
        if (crtTime / 1000 != timelineCurrentTime) {
            realTime = crtTime
            timelineCurrentTime = crtTime / 1000
            // The listener receives the clamped full-resolution value, not the divided one.
            currentTimeListener?.onCurrentTimeChanged(realTime)
            // Redraw.
            postInvalidateOnAnimation()
        }
    }

    /**
     * Smooth seeks animate over 500 ms from the current timeline value to newTime / 1000, feeding
     * each frame through onTimeSet. Other seeks call onTimeSet directly, and non-user seeks are
     * ignored while scrolling.
     */
    fun seekTo(newTime: Long, fromUser: Boolean, smooth: Boolean) {
        if (scrolling && !fromUser) {
            return
        }
        if (smooth) {
            // The Int animation truncates any part of newTime below 1000.
            val animator =
                ValueAnimator.ofInt(timelineCurrentTime.toInt(), (newTime / 1000).toInt())
            animator.duration = 500
            animator.addUpdateListener { valueAnimator: ValueAnimator ->
                setTimeFromAnimator(this, valueAnimator)
            }
            animator.start()
        } else {
            onTimeSet(newTime)
        }
    }

    private fun setTimeFromAnimator(timeline: PinchVideoTimeline, valueAnimator: ValueAnimator) {
        val crtValue = valueAnimator.animatedValue
        // The animated value is multiplied back by 1000 so onTimeSet gets the same units as a
        // direct seek.
        timeline.onTimeSet((crtValue as Int).toLong() * 1000)
    }

    // Setters and Getters
    fun getCurrentInternalMode(): InternalEventMode {
        return internalEventController.currentMode
    }

    fun isInternalEventLocked(): Boolean {
        return internalEventController.isLocked()
    }

    fun getRequestedEventsEndTimeInMillis(): Long {
        return requestedEventsEnd * 1000
    }

    fun getRequestedEventsStartTimeInMillis(): Long {
        return requestedEventsStart * 1000
    }

    fun getSelectedTime(): Long? {
        return internalEventController.selectedTime
    }

    fun setSelectedTime(timestamp: Long) {
        internalEventController.updateSelectedTime(timestamp)
    }

    fun getSelectedTimeId(): String? {
        return internalEventController.selectedTimeId
    }

    /**
     * Returns upi scaled by 1000.
     */
    fun getTimelineScale(): Long {
        return (upi * 1000).toLong()
    }

    /**
     * Negative scales are ignored, and the value is divided by 1000 before use, so 2500 becomes 2
     * and anything below 1000 becomes 0.
     */
    fun setTimelineScale(timeScaleInMillis: Long) {
        if (timeScaleInMillis < 0) {
            return
        }
        setTimelineUnits(timeScaleInMillis / 1000)
    }

    fun setLoadedEventsScreens(loadedEventsScreens: Int) {
        if (loadedEventsScreens > 0) {
            this.loadedEventsScreens = loadedEventsScreens
        }
    }

    fun setSmoothLoadingFactor(loadedEventsFactor: Double) {
        if (0.0 <= loadedEventsFactor && loadedEventsFactor <= 1.0) {
            smoothLoadingFactor = loadedEventsFactor
        }
    }

    fun resetInternalEvent() {
        internalEventController.reset()
    }

    fun hasCurrentEvent(): Boolean {
        val event = currentEvents
        return event.isNotEmpty()
    }

    fun selectEndTimeMarker() {
        if (internalEditing) {
            internalEventController.selectTime("EventEndTime")
        }
    }

    fun selectInnerTimeMarker() {
        if (internalEditing) {
            internalEventController.selectTime("EventInnerTime")
        }
    }

    fun selectStartTimeMarker() {
        if (internalEditing) {
            internalEventController.selectTime("EventStartTime")
        }
    }

    /**
     * Centers the requested range on the current time using the spans last computed by
     * updateRequestedRange.
     */
    fun updateRequestedRangeFromCurrent() {
        requestedEventsStart = timelineCurrentTime - eventsBeforeTimeSpan
        requestedEventsEnd = timelineCurrentTime + eventsAfterTimeSpan
    }

    fun getEventsBeforeTimeSpan(): Long {
        return eventsBeforeTimeSpan
    }

    fun getEventsAfterTimeSpan(): Long {
        return eventsAfterTimeSpan
    }

    /**
     * Scale tick lines grow downward from timeLineTopPercentage by this fraction of the height
     * times each step's heightFactor.
     */
    private val timeLineHeightPercentage: Float
        get() = if (internalEditing) 0.35f else 0.5f

    /**
     * Centers bookmarkWidth on the marker's x position and takes the vertical extent from the
     * mode-dependent bookmark percentages.
     */
    private fun getBookmarkBounds(marker: MarkerEvent2): TimeBounds {
        val left = timeToX(marker.time / 1000).toInt() - bookmarkWidth / 2
        val top = (height * bookmarkTopPercentage).toInt()
        val right = left + bookmarkWidth
        val bottom = (height * bookmarkBottomPercentage).toInt()
        return TimeBounds(left, top, right, bottom)
    }

    /**
     * The hit box grows by bookmarkPadding to the left, right and top but keeps the icon's bottom
     * edge.
     */
    private fun getBookmarkHitBounds(marker: MarkerEvent2): TimeBounds {
        val bookmarkBounds = getBookmarkBounds(marker)
        val extraHitLeft = bookmarkBounds.getLeft() - bookmarkPadding
        val extraHitRight = bookmarkBounds.getRight() + bookmarkPadding
        val extraHitTop = bookmarkBounds.getTop() - bookmarkPadding
        return TimeBounds(extraHitLeft, extraHitTop, extraHitRight, bookmarkBounds.getBottom())
    }

    /**
     * Marker hit boxes only grow sideways by iconPadding; their top and bottom match the drawn
     * icon.
     */
    private fun getEventHitBounds(time: Long): TimeBounds {
        val eventBounds = getEventMarkerBounds(time)
        val extraHitLeft = eventBounds.getLeft() - iconPadding
        val extraHitRight = eventBounds.getRight() + iconPadding
        return TimeBounds(extraHitLeft, eventBounds.getTop(), extraHitRight, eventBounds.getBottom())
    }

    /**
     * Checks start, then inner, then end, and reports only the first match, so overlapping hit
     * boxes resolve to the earlier marker. A touch outside all of them reports null.
     */
    private fun handleInternalEventTouch(event: MotionEvent) {
        if (!internalEditing) {
            return
        }

        var eventHandled = false

        if (internalEventController.hasStartTime() && isTouchInside(event, getEventHitBounds(internalEventController.startTime))) {
            onEventTimeClickListener?.onEventTimeClicked("EventStartTime")
            eventHandled = true
        }

        if (!eventHandled && internalEventController.hasInnerTime() && isTouchInside(event, getEventHitBounds(internalEventController.innerTime))) {
            onEventTimeClickListener?.onEventTimeClicked("EventInnerTime")
            eventHandled = true
        }

        if (!eventHandled && internalEventController.hasEndTime() && isTouchInside(event, getEventHitBounds(internalEventController.endTime))) {
            onEventTimeClickListener?.onEventTimeClicked("EventEndTime")
            eventHandled = true
        }

        if (!eventHandled) {
            onEventTimeClickListener?.onEventTimeClicked(null)
        }
    }

    /**
     * Both ranges include their end points, and the touch coordinates are truncated to Int before
     * testing.
     */
    private fun isTouchInside(event: MotionEvent, bounds: TimeBounds): Boolean {
        return event.x.toInt() in bounds.getLeft()..bounds.getRight() && event.y.toInt() in bounds.getTop()..bounds.getBottom()
    }

    override fun onTouchUp(event: MotionEvent?) {
        if (event == null) {
            return
        }

        if (bookmarksEnabled) {
            for (bookmark in bookmarkEvents) {
                val bounds = getBookmarkHitBounds(bookmark)
                if (isTouchInside(event, bounds)) {
                    break
                }
            }
        }

        // Internal event markers are checked on every touch-up, whatever the bookmark check above
        // found.
        handleInternalEventTouch(event)
    }

    /**
     * Maps every tick position in the window to its scale step. Steps are written in reverse
     * order, so at a shared position the step listed earlier in the input overwrites the later
     * one.
     */
    private fun updateScaleSteps(steps: List<TimeScaleStep>, startTime: Long, endTime: Long) {
        scaleSteps.clear()
        for (step in ListUtils.reversed(steps)) {
            var start = startTime.toInt()
            // Rounds the start up to the next multiple of the interval: start 1234 with interval
            // 100 gives 12 + 1 = 13, so 1300.
            if (start % step.interval != 0) {
                start = start / step.interval + 1
                start *= step.interval
            }
            val end = endTime.toInt()
            // Positions are Int keys of a SparseArray, which keeps them sorted for the drawing
            // loop.
            for (i in start..end step step.interval) {
                scaleSteps.put(i, step)
            }
        }
    }

    /**
     * Draws one vertical line per tick, and on ticks whose step is labeled at this upi it draws
     * either the time label or, on a fixed timeline, the center text.
     */
    private fun drawTimeScale(
        textTopY: Float,
        canvas: Canvas,
        bottomY: Float
    ) {
        val innerHeight = height * timeLineHeightPercentage
        for (i in 0 until scaleSteps.size()) {
            val timeMillis = scaleSteps.keyAt(i).toLong()
            val step: TimeScaleStep = scaleSteps.valueAt(i)
            // Unlabeled ticks start a third of bottomY lower, so they are shorter than labeled
            // ticks. Example: bottomY 150 makes them start at 200.
            var topY = bottomY / 3
            val xPos = timeToX(timeMillis).toFloat()
            if (scrollable) {
                if (xPos > width / 2 / 1.3 && xPos < width / 1.6) {
                    var dif = (width / 2 - xPos).toInt()
                    if (dif < 0) {
                        dif *= -1
                    }
                    paint.color = ColorUtils.withAlpha(scrollableColor, MathUtils.roundToInt(dif * 1.5))
                }
            }
            // Draw the step text
            if (step.labelUpi >= upi) {
                // A step is labeled only while its labelUpi is at least the current upi.
                val text = step.formatLabel(timeMillis)
                val textWidth = paint.measureText(text)
                val textX = xPos - textWidth / 2
                if (scrollable) {
                    paint.color = scrollableColor
                    canvas.drawText(text, textX, textTopY, paint)
                    timelineRenderer.addScaleText(text, textX, textTopY)
                } else {
                    // On a fixed timeline each labeled tick draws centerTimelineText at the same
                    // centered spot instead of its own label.
                    val centerTextWidth = paint.measureText(centerTimelineText)/2
                    paint.color = scrollableColor
                    canvas.drawText(centerTimelineText, width/2 - centerTextWidth, textTopY, paint)
                }
                topY = 0f
            }
            if (scrollable) {
                paint.color = scrollableColor
            } else {
                paint.color = fixedColor
            }
            // Example: height 300, not editing: top 150 and inner height 150, so a step with
            // heightFactor 0.5 ends at 225.
            val capY = (height * timeLineTopPercentage + innerHeight * step.heightFactor).toFloat()
            canvas.drawLine(xPos, bottomY + topY, xPos, capY, paint)
            timelineRenderer.addScaleLine(xPos, bottomY + topY, xPos, capY)
        }
        timelineRenderer.endTimeScale()
    }

    /**
     * Derives the request spans from the visible window and asks for a new range when none exists
     * yet or the window comes within smoothSpan of either requested edge. Example: current 1000,
     * window 900 to 1100, 3 screens and factor 0.15 gives spans of 300 and smoothSpan 30, so the
     * request becomes 700 to 1300.
     */
    private fun updateRequestedRange(start: Long, end: Long) {
        eventsBeforeTimeSpan = abs(timelineCurrentTime - start) * loadedEventsScreens
        eventsAfterTimeSpan = abs(end - timelineCurrentTime) * loadedEventsScreens
        smoothSpan = (abs(end - start) * smoothLoadingFactor).toLong()
        // With the request at 700 to 1300 and smoothSpan 30, a new request is made once the window
        // start drops below 730 or its end rises above 1270.
        if (requestedEventsStart == 0L || requestedEventsStart + smoothSpan > start ||
            requestedEventsEnd == 0L || requestedEventsEnd - smoothSpan < end
        ) {
            updateRequestedRangeFromCurrent()
            currentEventsListener?.onEventsRangeChanged()
        }
    }

    /**
     * Each frame resets the renderer, computes the visible window, refreshes the requested range
     * and ticks, then draws layers bottom-up. Event lines come last, over the internal overlay,
     * and the renderer's text becomes the content description.
     */
    override fun onDraw(canvas: Canvas) {
        timelineRenderer.clear()
        val timeLineTopY = height * timeLineTopPercentage
        val timeTextTopY = height * timeTextTopPercentage
        // Half the drawable width, converted to time, on each side of the current time gives the
        // window, which is then clamped to the timeline bounds.
        val left = (timelineCurrentTime - pixelsToTime(
            (width - paddingLeft).toLong()
        ) / 2.0).toLong()
        val right =
            (timelineCurrentTime + pixelsToTime((width - paddingRight).toLong()) / 2.0).toLong()
        val start = max(left, timelineStartTime)
        // When looping, the last time unit is left out of the window.
        val end = min(right, if (loop) timelineEndTime - 1 else timelineEndTime)
        updateRequestedRange(start, end)
        if (scrollable) {
            paint.color = scrollableColor
        } else {
            paint.color = fixedColor
        }
        updateScaleSteps(
            TimeScaleStep.allSteps()
                .filter { e: TimeScaleStep -> e.maxUpi >= upi && e.minUpi < upi },
            start,
            end
        )
        drawTimeScale(timeTextTopY, canvas, timeLineTopY)
        drawRectangularEvents(
            canvas,
            videoEvents.filter { event: VideoEvent -> event.kind is VideoEvent.Kind.Rectangular }
        )
        drawMotionEvents(
            canvas,
            videoEvents.filter { event: VideoEvent -> event.kind is VideoEvent.Kind.Motion }
        )
        drawAudioOutEvents(
            canvas,
            videoEvents.filter { event: VideoEvent -> event.kind is VideoEvent.Kind.AudioOut }
        )
        drawAudioInEvents(
            canvas,
            videoEvents.filter { event: VideoEvent -> event.kind is VideoEvent.Kind.AudioIn }
        )
        drawBookmarks(canvas, bookmarkEvents)
        // The internal overlay is drawn over all event bars and bookmarks but under the event
        // lines.
        if (internalEventController.isActive()) {
            drawInternalEvents(canvas)
        }
        drawEventLines(
            canvas,
            markerEvents.filter { event: MarkerEvent2 -> event.kind is MarkerEvent2.Kind.EventLine }
        )

        /* Set the content descriptions on the timeline */
        contentDescription = timelineRenderer.buildContentDescription()
    }

    /**
     * Locked bounds replace the timeline bounds in onTimeSet while the controller is locked.
     */
    val internalEventLockedEndTime: Long
        get() {
            return internalEventController.lockedEndTime
        }

    val internalEventLockedStartTime: Long
        get() {
            return internalEventController.lockedStartTime
        }

    /**
     * These properties read from and write to the controller, which stores the internal event
     * times; the getter and setter hold nothing in this view.
     */
    var internalEventInnerTime: Long
        get() = internalEventController.innerTime
        set(milliseconds) {
            internalEventController.updateInnerTime(milliseconds)
        }

    var internalEventEndTime: Long
        get() = internalEventController.endTime
        set(milliseconds) {
            internalEventController.updateEndTime(milliseconds)
        }

    var internalEventStartTime: Long
        get() = internalEventController.startTime
        set(milliseconds) {
            internalEventController.updateStartTime(milliseconds)
        }

}
