package com.velvoza.mobile.preferences

/**+
 * A base interface that includes methods common to all preferences
 * @property  isEnabled A boolean for states if the item is interactable
 * @property  title The title of the preference, shown as the header text
 * @property  description The description of the preference, if applicable
 * @property  order The position e.g. in the lists where the item should be displayed
 * @property  sharedPreferencesKey The identifier of the preference
 * @property  contentDescription The content description of the preference
 */
interface Preference {
	val isEnabled: Boolean
	val title: String
	/**
	 * Null when the preference has no description. Implementations may pass null where a summary
	 * would otherwise be shown.
	 */
	val description: String?
	val order: Int
	val sharedPreferencesKey: String
	val contentDescription: String

	/**
	 * This empty companion lets extension members be declared on Preference.Companion and called
	 * as Preference.name().
	 */
	companion object
}
