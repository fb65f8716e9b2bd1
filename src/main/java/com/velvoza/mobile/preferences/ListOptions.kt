/*
 * Exposes a preference's fixed option list and reads the chosen value from SharedPreferences.
 */
package com.velvoza.mobile.preferences

import android.content.SharedPreferences

/**
 * The choices of a selectable preference and the stored choice, read from sharedPreferences under
 * preferenceKey (defaultString when none is stored).
 */
class ListOptions(
	val page: String,
	val defaultValue: String,
	val optionsList: ArrayList<String>,
	private val sharedPreferences: SharedPreferences,
	private val defaultString: String,
	val preferenceKey: String,
) {
	val intervals: List<String>
		get() = optionsList

	/**
	 * Not cached: each read queries sharedPreferences, so it reflects the latest stored choice.
	 */
	val value: String?
		get() = sharedPreferences.getString(preferenceKey, defaultString)
}
