/*
 * Lets a FrameLayout's children be dragged with one finger and reports double taps. Each child's
 * position is kept as its marginStart and topMargin. Adding a child gives it a touch listener,
 * holding its own grab point, and a layout-change listener. Touches go through dispatchTouch to
 * handleTouch, which turns drags into offsets for placeView. placeView clamps the margins to the
 * padded area once the layout has been measured, then reports them to listener. Layout passes of
 * the parent or of a child call placeView again with a zero offset, which pulls children back
 * inside.
 */
package com.velvoza.mobile.uielements

import android.content.Context
import android.util.AttributeSet
import android.util.LayoutDirection
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.math.MathUtils

class DraggableAreaLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), View.OnLayoutChangeListener {
    interface Listener {
        fun onViewMoved(view: View, x: Int, y: Int)
        fun onViewDoubleTap(view: View)
    }

    var listener: Listener? = null
    /**
     * Shared by all children. It counts ACTION_DOWN events that come within 400 ms of each other,
     * because each down posts its own reset.
     */
    private var tapCount = 0
    private val isRtl: Boolean
    private var clampToBounds = true

    init {
        // Read once at construction. In RTL, marginStart grows leftward, so handleTouch negates
        // the horizontal drag delta.
        isRtl = resources.configuration.layoutDirection == LayoutDirection.RTL
    }

    private fun handleTouch(view: View, event: MotionEvent, firstX: FloatArray, firstY: FloatArray) {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                tapCount++
                view.postDelayed({ tapCount = 0 }, 400)
                // event.x and event.y are in the child's own coordinates, so this is the point of
                // the child that was grabbed.
                firstX[0] = event.x
                firstY[0] = event.y
            }

            MotionEvent.ACTION_MOVE -> {
                // The finger's distance from the grab point is how far the child must shift.
                // Grabbed at x=20 and now at x=35, the margin grows by 15; after relayout the grab
                // point sits under the finger again.
                val dx: Float = if (isRtl) firstX[0] - event.x else event.x - firstX[0]
                val dy: Float = event.y - firstY[0]
                offsetView(view, dx, dy)
            }

            MotionEvent.ACTION_UP -> {
                // Two downs within 400 ms leave tapCount at 2 or more when the finger lifts the
                // second time.
                if (tapCount > 1) {
                    listener?.onViewDoubleTap(view)
                }
            }

            else -> {}
        }
    }

    /**
     * With setMargins, dx and dy become the new marginStart and topMargin; otherwise they are
     * added to the current margins.
     */
    private fun placeView(view: View?, dx: Float, dy: Float, setMargins: Boolean) {
        if (view == null) {
            return
        }

        val layoutParams = view.layoutParams as LayoutParams
        var parentDX = dx + if (setMargins) 0 else layoutParams.marginStart
        var parentDY = dy + if (setMargins) 0 else layoutParams.topMargin

        // Before the first layout, sizes are not final, so margins are stored unclamped and
        // onLayout corrects them later. Example: a 500 px parent with 10 px padding per side and a
        // 100 px child gives maxWidth 380, so 400 becomes 380.
        if (clampToBounds && isLaidOut) {
            val maxWidth = width - view.width - paddingLeft - paddingRight
            val maxHeight = height - view.height - paddingTop - paddingBottom

            parentDX = MathUtils.clamp(parentDX, 0f, maxWidth.toFloat())
            parentDY = MathUtils.clamp(parentDY, 0f, maxHeight.toFloat())
        }

        // Fractions are truncated toward zero.
        layoutParams.marginStart = parentDX.toInt()
        layoutParams.topMargin = parentDY.toInt()
        view.layoutParams = layoutParams
        listener?.onViewMoved(view, layoutParams.marginStart, layoutParams.topMargin)
    }

    private fun offsetView(view: View?, dx: Float, dy: Float) {
        placeView(view, dx, dy, false)
    }

    private fun dispatchTouch(
        touchProcessor: DraggableAreaLayout,
        firstX: FloatArray,
        firstY: FloatArray,
        view: View,
        event: MotionEvent
    ): Boolean {
        touchProcessor.handleTouch(view, event, firstX, firstY)
        // Every event is consumed, so the child keeps receiving moves. On release the click is
        // performed and its result returned.
        return if (event.action == MotionEvent.ACTION_UP) {
            view.performClick()
        } else {
            true
        }
    }

    fun setViewPosition(view: View, x: Float, y: Float) {
        placeView(view, x, y, true)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // A zero offset re-clamps each child's current margins against the new size.
        if (changed && clampToBounds) {
            for (i in 0 until childCount) {
                val view = getChildAt(i)
                offsetView(view, 0f, 0f)
            }
        }
    }

    override fun onLayoutChange(
        view: View?,
        left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        if (view == null) {
            return
        }
        // Registered on children only in onViewAdded. A child whose bounds changed, for example
        // because it grew, is clamped again.
        if (left != oldLeft || right != oldRight || top != oldTop || bottom != oldBottom) {
            offsetView(view, 0f, 0f)
        }
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        val touchProcessor = this
        // One-element arrays let each child's lambda keep a grab point that handleTouch can
        // overwrite.
        val firstX = floatArrayOf(0f)
        val firstY = floatArrayOf(0f)
        child?.setOnTouchListener { view, event ->
            dispatchTouch(
                touchProcessor,
                firstX, firstY,
                view, event
            )
        }
        child?.addOnLayoutChangeListener(this)
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        child?.setOnTouchListener(null)
        child?.removeOnLayoutChangeListener(this)
    }
}
