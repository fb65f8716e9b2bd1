package com.velvoza.mobile.ux

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.AbsListView
import androidx.core.view.ViewCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.velvoza.mobile.R
import ui.SlidingButtonHost

/**
 * [SlidingActionButton] is a floating action button that slides out of view while a list scrolls
 * down and slides back in when it scrolls up.
 */
class SlidingActionButton(context: Context, attrs: AttributeSet) : FloatingActionButton(context, attrs), AbsListView.OnScrollListener {

    // Optional handler that can take over visibility control from the internal onScroll handling
    private var slidingHandler: SlidingButtonHost? = null
    private var handlerControlled = false
    private var lastFirstVisibleItem = 0
    private var scrollState = 0
    private val interpolator = AccelerateDecelerateInterpolator()
    private val animationDuration: Long = 200
    private var slidingEnabled = true
    private var visible = true

    /**
     * Lazy, so the height and bottom margin are read on the first slide-out and kept from then on,
     * even if the layout changes later.
     */
    private val translationValue by lazy {
        // Height plus bottom margin, so the button slides fully out of view
        height.toFloat() + ((layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0)
    }

    init {
        // Read the sliding flag from the layout attributes
        val attr = context.obtainStyledAttributes(attrs, R.styleable.SlidingActionButton)
        // Index 0 of the styleable array. Sliding stays enabled when the attribute is absent.
        slidingEnabled = attr.getBoolean(0, true)
        attr.recycle()
    }

    /**
     * Slides the button back to its visible position.
     */
    private fun hideButton() {
        // Guard on the current state, so repeated calls neither restart the animation nor notify
        // the handler twice.
        if (visible) return
        visible = true

        ViewCompat.animate(this)
            .setInterpolator(interpolator)
            .setDuration(animationDuration)
            .translationY(0f)

        slidingHandler?.onSlidingButtonVisibilityChanged(true)
    }

    /**
     * Slides the button out to its hidden position, if sliding is enabled.
     */
    private fun showButton() {
        // Also returns when sliding is disabled, so the button then never leaves its place.
        if (!visible || !slidingEnabled) return
        visible = false

        ViewCompat.animate(this)
            .setInterpolator(interpolator)
            .setDuration(animationDuration)
            .translationY(translationValue)

        slidingHandler?.onSlidingButtonVisibilityChanged(false)
    }

    override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

        if (handlerControlled) {
            return
        }

        // While idle and away from the top, only the position is recorded, so scroll callbacks
        // without finger movement never move the button.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && firstVisibleItem > 0) {
            lastFirstVisibleItem = firstVisibleItem
            return
        }
        // A growing first visible index (scrolling down) slides the button out, a shrinking one
        // brings it back, and an equal one changes nothing.
        if (firstVisibleItem > lastFirstVisibleItem) {
            showButton()
        } else if (firstVisibleItem < lastFirstVisibleItem) {
            hideButton()
        }
        lastFirstVisibleItem = firstVisibleItem
    }

    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
        this.scrollState = scrollState
    }

    /**
     * Set optional scrolling handler that will take care of button visibility instead of internal behavior.
     *
     * @param handler a handler implementation that will control visibility
     */
    fun setSlidingHandler(handler: SlidingButtonHost?) {

        // Detach from the previous handler before it is replaced.
        slidingHandler?.removeSlidingButton(this)

        this.slidingHandler = handler
        // A null handler also counts as controlling, so clearing the handler slides the button out
        // and stops internal scroll tracking.
        this.handlerControlled = handler?.handlesSlidingButton() ?: true

        if (handlerControlled) {
            // Scrolling controlled by the handler
            showButton()
            return
        }

        slidingHandler?.addSlidingButton(this)

        // Start from the handler's first visible item
        lastFirstVisibleItem = handler?.firstVisibleItemPosition() ?: 0
        // At the top of the list the handler is told the button is visible, before the state below
        // is applied.
        if (lastFirstVisibleItem == 0) {
            handler?.onSlidingButtonVisibilityChanged(true)
        }

        // Follow the handler's visibility state
        if (handler?.shouldShowSlidingButton() == true) {
            hideButton()
        } else {
            showButton()
        }
    }
}
