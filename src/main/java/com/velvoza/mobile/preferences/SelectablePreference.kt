package com.velvoza.mobile.preferences

/**+
 * An interface that extends the Preference interface with a set of selectable options.
 */
interface SelectablePreference : Preference {
	/**
	 * Supplies the choices for this preference and the storage they are read from.
	 */
	val options: ListOptions
}
