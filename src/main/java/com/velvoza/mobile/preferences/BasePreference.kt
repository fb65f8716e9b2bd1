package com.velvoza.mobile.preferences

import android.content.SharedPreferences

/**+
 * A preference class that implements the primary methods of the Preference interface
 */
class BasePreference(
	override val isEnabled: Boolean = true,
	override val title: String,
	override val description: String? = null,
	override val order: Int = -1,
	override val sharedPreferencesKey: String = "",
	override val contentDescription: String,
) : Preference {
	/**+
	 * A class that represents a checkable preference item. This implements the Preference and the Checkable interfaces.
	 * @property isChecked A boolean that holds the state of the item, whether it is checked or not
	 *
	 *
	 * @property defaultInt An integer default that is stored but not read by this class.
	 */
	class TogglePreference(
		override val isEnabled: Boolean = false,
		override val title: String,
		override val description: String?,
		override val order: Int,
		sharedPreferences: SharedPreferences,
		override val sharedPreferencesKey: String,
		val isDefaultChecked: Boolean,
		private val defaultInt: Int = -1,
		override val contentDescription: String,
	) : Checkable {
		/**
		 * Read once at construction. If the key is absent, isDefaultChecked is used. Assigning
		 * isChecked changes only this field: it writes nothing back, and later store changes are
		 * not seen.
		 */
		override var isChecked: Boolean = sharedPreferences.getBoolean(sharedPreferencesKey, isDefaultChecked)
	}

	/**+
	 * A class that represents a list widget as a preferences item. This class implements the Preference and the SelectablePreference interfaces
	 * @param page The page to which the item refers
	 * @param defaultValue The default value
	 * @param optionsList The list of value options that can be picked from
	 *
	 * @property options An instance of ListOptions that handles the list
	 */
	class SelectionPreference(
		override val isEnabled: Boolean = false,
		override val title: String,
		override val description: String?,
		override val order: Int,
		page: String,
		optionsList: ArrayList<String>,
		sharedPreferences: SharedPreferences,
		val defaultValue: String = "",
		useSummary: Boolean = true,
		override val sharedPreferencesKey: String,
		override val contentDescription: String,
	) : SelectablePreference {
		/**
		 * Both names are similar but carry different things. The class's defaultValue goes to
		 * defaultString. ListOptions' defaultValue gets the description only when useSummary is
		 * true. For example, description null with useSummary true gives "", and useSummary false
		 * always gives "".
		 */
		override val options = ListOptions(
			page = page,
			defaultValue = if (useSummary) description ?: "" else "",
			optionsList = optionsList,
			sharedPreferences = sharedPreferences,
			defaultString = defaultValue,
			preferenceKey = sharedPreferencesKey,
		)
	}

	/**
	 * This empty companion lets extension members be declared on BasePreference.Companion.
	 */
	companion object
}
