package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.widget.ScrollView

class LockableScrollView(ctx: Context, attrs: AttributeSet) : ScrollView(ctx, attrs) {
    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    var scrollingEnabled = true
        set(enabled) {
            // Every change of the lock state is logged.
            Log.d("BOP","scroll status -$enabled")
            field = enabled
        }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return when (ev.action) {
            // While locked, ACTION_DOWN returns false, so the scroll view does not claim the
            // gesture and gets none of its later events.
            MotionEvent.ACTION_DOWN -> if (scrollingEnabled) super.onTouchEvent(ev) else scrollingEnabled
            else -> super.onTouchEvent(ev)
        }
    }

    // while locked, we say we did not intercept anything and allow the children to handle it.
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // While locked, children get every touch.
        return if (!scrollingEnabled) {
            false
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }

}
