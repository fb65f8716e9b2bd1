/*
 * Defines a list screen that decides whether a SlidingActionButton is shown, registers and
 * unregisters buttons, and reports the first visible row.
 */
package ui

import com.velvoza.mobile.ux.SlidingActionButton

/**
 * A list screen that takes over the visibility of a [SlidingActionButton] (see
 * SlidingActionButton.setSlidingHandler).
 */
interface SlidingButtonHost {
    fun onSlidingButtonVisibilityChanged(visible: Boolean)
    fun addSlidingButton(button: SlidingActionButton)
    fun removeSlidingButton(button: SlidingActionButton)
    fun handlesSlidingButton(): Boolean
    fun firstVisibleItemPosition(): Int
    fun shouldShowSlidingButton(): Boolean
}
