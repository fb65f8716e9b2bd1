/*
 * Declares how callers get preference lists and write single boolean, integer or string values by
 * key.
 */
package com.velvoza.mobile.settings

import com.velvoza.mobile.preferences.Preference

interface SettingsStore {
    fun getSettings(): ArrayList<Preference>
    fun getVideoPushSettings(): ArrayList<Preference>
    fun putBoolean2(key: String, value: Boolean)
    fun putInt2(key: String, value: Int)
    fun putString2(key: String, value: String)

}
