/*
 * Marks a preference that holds a single boolean, read and written through isChecked.
 */
package com.velvoza.mobile.preferences

/**
 * A preference with an on/off state.
 */
interface Checkable : Preference {
	var isChecked: Boolean
}
