/*
 * Inflates a layout chosen by a styled attribute and turns touches over its video container into
 * tap and swipe callbacks on an OnSwipeListener. Each event goes first to the video container; if
 * that does not consume it and it lands inside the container's on-screen bounds, ACTION_DOWN
 * records the position and scroll offset, and ACTION_UP compares against them to classify the
 * gesture. Touches outside the container clear the recorded position, and anything not claimed
 * falls through to normal FrameLayout dispatch.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velvoza.mobile.R
import util.ContextUtils
import kotlin.math.abs

class VideoOverlayView @JvmOverloads constructor(context: Context, set: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(context, set, defStyle) {

    private val contentLayout: ConstraintLayout
    private val slideContainer: View
    private val videoContainer: View
    private val videoScroller: ScrollView

    private var touchListener: OnSwipeListener? = null
    private val slideEnabled: Boolean

    private var downX: Float? = null
    private var downY: Float? = null
    private var downScrollY: Int? = null

    interface OnSwipeListener {
        fun onTap()
        fun onSwipe(forward: Boolean)
    }

    init {
        val typedArray = context.obtainStyledAttributes(set, R.styleable.VideoOverlayView)
        val layout = typedArray.getResourceId(1, 0)
        slideEnabled = typedArray.getBoolean(0, false)
        contentLayout = LayoutInflater.from(context).inflate(layout, this, false) as ConstraintLayout
        typedArray.recycle()
        slideContainer = contentLayout.findViewById(R.id.slideContainer)
        videoContainer = contentLayout.findViewById(R.id.videoContainer)
        videoScroller = contentLayout.findViewById(R.id.videoOverlayScroller)
        addView(contentLayout)
    }

    /**
     * Returning false means the overlay itself never consumes events, so anything it does not
     * claim in dispatchTouchEvent reaches the views beneath it.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The container's own children get the first chance at the event; if they consume it, no
        // gesture is classified.
        if (videoContainer.dispatchTouchEvent(ev)) {
            return true
        }

        if (isTouchInsideView(videoContainer, ev)) {
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    downX = ev.x
                    downY = ev.y
                    downScrollY = videoScroller.scrollY
                }
                MotionEvent.ACTION_UP -> {
                    if (downX != null && downY != null) {
                        val xDiff = downX!! - ev.x
                        val yDiff = downY!! - ev.y
                        // Counts as a tap only if the finger stays within the 200 px box and the
                        // scroller did not move since ACTION_DOWN, so a drag that scrolls the
                        // content is not reported as a tap.
                        if (downX != null && downY != null && isTapGesture(downX!!, ev.x, downY!!, ev.y) && videoScroller.scrollY == downScrollY) {
                            touchListener?.onTap()
                            return true
                        }
                        // Needs a mostly horizontal move of over 100 px: down at x=300 and up at
                        // x=120 gives xDiff=180, which calls onSwipe(false), while dragging
                        // rightwards gives a negative xDiff and onSwipe(true).
                        if (abs(xDiff) > abs(yDiff) && abs(xDiff) > 100) {
                            if (xDiff < 0) {
                                touchListener?.onSwipe(true)
                                return true
                            } else if (xDiff > 0) {
                                touchListener?.onSwipe(false)
                                return true
                            }
                        }
                    }
                }
            }
        } else {
            // Clearing the start point makes a later ACTION_UP inside the container ignored unless
            // a new ACTION_DOWN was seen there.
            downX = null
            downY = null
        }

        return super.dispatchTouchEvent(ev)
    }

    private fun isTapGesture(downX: Float, upX: Float, downY: Float, upY: Float): Boolean {
        val deltaX = abs(downX - upX)
        val deltaY: Float = abs(downY - upY)

        return !(deltaX > 200 || deltaY > 200)
    }

    private fun isTouchInsideView(view: View, event: MotionEvent): Boolean {

        if (event.x > view.left && event.x < view.right) {

            var offset = 0
            if (ContextUtils.hasOverlaidActionBar(context) && slideEnabled) {
                val tv = TypedValue()
                if (context.theme.resolveAttribute(R.attr.actionBarSize, tv, true)) {
                    offset = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
                }

                if (event.y < offset) {
                    return false
                }
            }

            // Subtracting scrollY maps the container's position in the scrolled content to where
            // it appears on screen, and the offset pushes it down by the action bar height when
            // that bar is overlaid.
            return event.y > (view.top - videoScroller.scrollY + offset) &&
                event.y < (view.bottom - videoScroller.scrollY + offset)
        }
        return false
    }

    fun setViewTouchListener(listener: OnSwipeListener) {
        touchListener = listener
    }
}
