package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

/**
 * A [LinearLayout] used as a loading overlay; [hide] removes it from the layout.
 */
class LoadingLayout(ctx: Context, attrs: AttributeSet) : LinearLayout(ctx, attrs) {

    fun hide() {
        // GONE rather than INVISIBLE, so the overlay also stops taking up space.
        visibility = View.GONE
    }

    val isShowing: Boolean
        get() = visibility == View.VISIBLE
}
