package com.velvoza.mobile.preferences

/**+
 * An interface that extends the Preference interface thus inherits all methods from it, but includes a string value component
 * @property value the value to be stored
 */
interface ValuePreference : Preference {
	/**
	 * Null means no value is held. ValueItem overrides this as a var, so it can be reassigned.
	 */
	val value: String?
}
