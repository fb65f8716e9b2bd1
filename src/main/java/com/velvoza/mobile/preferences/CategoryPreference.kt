package com.velvoza.mobile.preferences

/**+
 * A preference class that implements the primary methods of the Preference interface
 */
class CategoryPreference(
	override val isEnabled: Boolean = true,
	override val title: String,
	override val description: String? = null,
	override val order: Int = -1,
	override val sharedPreferencesKey: String = "",
	override val contentDescription: String,
) : Preference {
	/**+
	 * A preference item that holds a value.
	 * @property value The property to be stored
	 */
	class ValueItem(
		override val isEnabled: Boolean = false,
		override val title: String,
		override val description: String?,
		override val order: Int,
		override val sharedPreferencesKey: String = "",
		override var value: String?,
		override val contentDescription: String,
	) : ValuePreference

	/**
	 * This empty companion lets extension members be declared on CategoryPreference.Companion and
	 * called through the class name, even though the class declares none.
	 */
	companion object
}
