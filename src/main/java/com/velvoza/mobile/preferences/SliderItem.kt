/*
 * Lets a slider row read its interval names, current position and toggle state, and change the
 * toggle.
 */
package com.velvoza.mobile.preferences

/**
 * A preference set on a row of intervals, with a toggle that, while on, leaves the choice to the app.
 */
interface SliderItem : Preference {
	val intervals: List<String>
	val progress: String
	fun isToggled(): Boolean
	fun setChecked(checked: Boolean)
}
