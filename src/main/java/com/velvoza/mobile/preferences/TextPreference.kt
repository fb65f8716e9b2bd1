package com.velvoza.mobile.preferences

import android.content.SharedPreferences

/**+
 * A preference class that implements the primary methods of the Preference interface
 */
class TextPreference(
	override val isEnabled: Boolean = true,
	override val title: String,
	override val description: String? = null,
	override val order: Int = -1,
	override val sharedPreferencesKey: String = "",
	override val contentDescription: String,
) : Preference {
	/**+
	 * A toggle preference like the TogglePreference, except that when defaultInt is not Int.MAX_VALUE the state is
	 * read as an integer preference and counts as checked when it equals 1.
	 */
	class IntegerTogglePreference(
		override val isEnabled: Boolean = false,
		override val title: String,
		override val description: String,
		override val order: Int,
		sharedPreferences: SharedPreferences,
		override val sharedPreferencesKey: String,
		val isDefaultChecked: Boolean = false,
		val defaultInt: Int = Int.MAX_VALUE,
		override val contentDescription: String,
	) : Checkable {
		/**
		 * Int.MAX_VALUE marks boolean storage. Any other defaultInt switches to integer storage
		 * under the same key.
		 */
		override var isChecked: Boolean = if (defaultInt == Int.MAX_VALUE) {
			sharedPreferences.getBoolean(sharedPreferencesKey, isDefaultChecked)
		} else {
			// Only a stored 1 counts as checked, so 0, 2 and -1 are all unchecked. An absent key
			// falls back to defaultInt, so defaultInt = 1 means checked by default.
			// isDefaultChecked is ignored on this branch.
			sharedPreferences.getInt(
				sharedPreferencesKey,
				defaultInt
			) == 1
		}
	}

	/**
	 * This empty companion lets extension members be declared on TextPreference.Companion.
	 */
	companion object
}
