package com.velvoza.mobile.viewmodel

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.preferences.Preference
import com.velvoza.mobile.preferences.SelectablePreference
import com.velvoza.mobile.preferences.SliderItem
import com.velvoza.mobile.preferences.TextPreference
import com.velvoza.mobile.settings.SettingsStore
import com.velvoza.mobile.ux.activities.AboutActivity

/**
 * Takes the settings rows' actions: stores each change through the store, then runs changed.
 */
class SettingsViewModel(private val activity: Activity, private val store: SettingsStore, private val changed: Runnable) {

    fun onToggle(item: Preference, order: Int, isChecked: Boolean) {
        // An integer toggle (defaultInt set) counts as checked when 1 is stored.
        if (item is TextPreference.IntegerTogglePreference && item.defaultInt != Int.MAX_VALUE) {
            store.putInt2(item.sharedPreferencesKey, if (isChecked) 1 else 0)
        } else {
            store.putBoolean2(item.sharedPreferencesKey, isChecked)
        }
        changed.run()
    }

    fun updateValue(key: String, value: String) {
        store.putString2(key, value)
        changed.run()
    }

    fun onSelected(item: Preference, order: Int) {
        val options = (item as SelectablePreference).options
        AlertDialog.Builder(activity)
            .setTitle(options.page)
            .setSingleChoiceItems(options.optionsList.toTypedArray(), options.optionsList.indexOf(options.value)) { dialog, which ->
                dialog.dismiss()
                updateValue(item.sharedPreferencesKey, options.optionsList[which])
            }
            .show()
    }

    /** The toggle on stores "auto"; off stores the seekbar's interval. */
    fun updateSlider(newInterval: String = "", item: SliderItem, isChecked: Boolean = false, isUnChecked: Boolean = false) {
        when {
            isChecked -> updateValue(item.sharedPreferencesKey, "auto")
            isUnChecked -> updateValue(item.sharedPreferencesKey, item.progress)
            else -> updateValue(item.sharedPreferencesKey, newInterval)
        }
    }

    fun openValue(value: String) {
        if (value == "HELP") {
            (activity.application as MainApplication).openHelp()
        } else if (value == "VERSION") {
            activity.startActivity(Intent(activity, AboutActivity::class.java))
        }
    }
}
