/*
 * Three preference rows, each taking its initial state from SharedPreferences when it is
 * constructed: a seekbar backed by ListOptions, a quality slider with an automatic toggle, and an
 * on/off location switch.
 */
package com.velvoza.mobile.preferences

import android.content.SharedPreferences

/**
 * A selectable preference shown as a seekbar over its options; the video push items.
 */
interface IntervalSettingsItem : SelectablePreference {

	class IntervalSeekbarItem(
		override val isEnabled: Boolean = false,
		override val title: String,
		override val description: String?,
		override val order: Int,
		page: String,
		optionsList: ArrayList<String>,
		sharedPreferences: SharedPreferences,
		defaultValue: String = "",
		override val sharedPreferencesKey: String,
		override val contentDescription: String,
	) : IntervalSettingsItem {
		/**
		 * The roles swap here: the description becomes ListOptions' defaultValue, and this item's
		 * defaultValue becomes its defaultString, the fallback for the stored choice.
		 */
		override val options = ListOptions(
			page = page,
			defaultValue = description ?: "",
			optionsList = optionsList,
			sharedPreferences = sharedPreferences,
			defaultString = defaultValue,
			preferenceKey = sharedPreferencesKey,
		)
	}

	/**
	 * A stored value that is not one of the intervals (the default "auto") means automatic: the
	 * toggle is on and the seekbar shows the first interval.
	 */
	class QualitySetting(
		override val isEnabled: Boolean = false,
		override val title: String,
		override val description: String?,
		override val order: Int,
		optionsList: ArrayList<String>,
		sharedPreferences: SharedPreferences,
		defaultValue: String = "auto",
		override val sharedPreferencesKey: String,
		override val contentDescription: String,
	) : SliderItem {
		override val intervals: List<String> = optionsList
		/**
		 * Read once here; later changes to the preference are not seen by this object.
		 */
		private val stored = sharedPreferences.getString(sharedPreferencesKey, defaultValue)
		/**
		 * For example, options ["low", "high"] with nothing stored give "auto", so toggled is true
		 * and progress is "low". A stored "high" gives toggled false and progress "high".
		 */
		private var toggled = stored !in optionsList
		/**
		 * first() throws NoSuchElementException when the list is empty and the toggle is on.
		 */
		override val progress: String = if (toggled) optionsList.first() else stored!!
		override fun isToggled() = toggled
		override fun setChecked(checked: Boolean) {
			// Changes only this object; progress and the stored preference stay as they were.
			toggled = checked
		}
	}

	class LocationSetting(
		override val isEnabled: Boolean = false,
		override val title: String,
		override val description: String?,
		override val order: Int,
		sharedPreferences: SharedPreferences,
		override val sharedPreferencesKey: String,
		val isDefaultChecked: Boolean,
		override val contentDescription: String,
	) : Checkable {
		/**
		 * Starts from the stored flag, or isDefaultChecked when none is stored; assigning
		 * isChecked does not write the new value back.
		 */
		override var isChecked: Boolean = sharedPreferences.getBoolean(sharedPreferencesKey, isDefaultChecked)
	}
}
