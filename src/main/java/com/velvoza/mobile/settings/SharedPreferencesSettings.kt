package com.velvoza.mobile.settings

import android.content.SharedPreferences

import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R
import com.velvoza.mobile.preferences.BasePreference
import com.velvoza.mobile.preferences.CategoryPreference
import com.velvoza.mobile.preferences.GroupSetting
import com.velvoza.mobile.preferences.IntervalSettingsItem
import com.velvoza.mobile.preferences.Preference
import com.velvoza.mobile.preferences.TextPreference

/**
 * Every entry and every put method share one SharedPreferences instance, so a value written here
 * is the value the entries read back.
 */
class SharedPreferencesSettings(
        private val sharedPreferences: SharedPreferences,
        private val app: MainApplication) : SettingsStore {


    /**
     * apply() updates the in-memory value at once and writes to disk in the background. No failure
     * is reported, and a later read through the same SharedPreferences already sees the new value.
     */
    override fun putBoolean2(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    /**
     * Writing a different type under an existing key replaces the old value. A later read with the
     * old type's getter then throws ClassCastException.
     */
    override fun putInt2(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    override fun putString2(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }


    /**
     * A new list is built on each call, so strings and conditional entries follow the current
     * resources and flags. List order is the order of the add calls, and each section header comes
     * before its items.
     */
    override fun getSettings(): ArrayList<Preference> {
        val settings = ArrayList<Preference>()

        // Header typeIds carry a "Title_" prefix, so they stay distinct from an item whose typeId
        // comes from the same string resource.
        settings.add(TextPreference(
                title = app.getString(R.string.general_setting_title),
                typeId = "Title_${app.getStringLocaleEN(R.string.general_setting_title)}"
        ))


        settings.add(TextPreference.IntegerTogglePreference(
                title = app.getString(R.string.keepalive_pref_title),
                summary = app.getString(R.string.keepalive_pref_summary),
                dialogTitleResId = R.string.keepalive_pref_title,
                preferences = sharedPreferences,
                key = "KeepAlive",
                defValue = false,
                typeId = app.getStringLocaleEN(R.string.keepalive_pref_title)
        ))

        // When one of these conditions fails, the entry is left out entirely. Any value already
        // stored under its key stays in SharedPreferences.
        if (app.resources.getBoolean(R.bool.oem_enable_demo_server)) {
            settings.add(TextPreference.IntegerTogglePreference(
                    title = app.getString(R.string.hide_demoserver_title),
                    summary = app.getString(R.string.hide_demoserver_summary),
                    dialogTitleResId = R.string.hide_demoserver_title,
                    preferences = sharedPreferences,
                    key = "HideDemoServer",
                    defValue = false,
                    typeId = app.getStringLocaleEN(R.string.hide_demoserver_title)
            ))

        }

        if (app.isStandardBuild()) {
            // This toggle passes onValue = -2 and gives no defValue, so the constructor's default
            // applies.
            settings.add(TextPreference.IntegerTogglePreference(
                    title = app.getString(R.string.provide_usage_data),
                    summary = "${app.getString(R.string.usage_data_description)} ${app.getPrivacyLinkHtml()}",
                    dialogTitleResId = R.string.provide_usage_data,
                    preferences = sharedPreferences,
                    key = "AnalyticsMode",
                    typeId = app.getStringLocaleEN(R.string.provide_usage_data),
                    onValue = -2
            ))
        }

        // PushNotifications defaults to true, while KeepAlive and HideDemoServer default to false.
        if (!app.isPushUnavailable()) {
            settings.add(TextPreference.IntegerTogglePreference(
                    title = app.getString(R.string.push_notifications_title),
                    summary = app.getString(R.string.push_notifications_summary),
                    dialogTitleResId = R.string.push_notifications_title,
                    preferences = sharedPreferences,
                    key = "PushNotifications",
                    defValue = true,
                    typeId = app.getStringLocaleEN(R.string.push_notifications_title)
            ))
        }

        // The fixed entries follow the three conditional toggles, so their indexes shift by 0 to
        // 3. For example, with only the analytics toggle added, the video quality header sits at
        // index 3 instead of 2.
        settings.addAll(listOf(
                GroupSetting(
                        title = app.getString(R.string.video_quality_setting_title),
                        typeId = "Title_${app.getStringLocaleEN(R.string.video_quality_setting_title)}"
                ),
                GroupSetting.ListSetting(
                        title = app.getString(R.string.fps_pref_title),
                        summary = app.getString(R.string.fps_pref_summary),
                        dialogTitleResId = R.string.fps_pref_title,
                        dialogTitle = app.getString(R.string.fps_pref_title),
                        list = ArrayList(app.resources.getStringArray(R.array.FPSSettings).asList()),
                        preferences = sharedPreferences,
                        defaultValue = "10 frames",
                        key = "FPS",
                        typeId = app.getStringLocaleEN(R.string.fps_pref_title)),

                GroupSetting.SwitchSetting(
                        title = app.getString(R.string.bandwidth_pref_title),
                        summary = app.getString(R.string.bandwidth_pref_summary),
                        dialogTitleResId = R.string.bandwidth_pref_title,
                        preferences = sharedPreferences,
                        key = "BandwidthOptimization",
                        defValue = true,
                        typeId = app.getStringLocaleEN(R.string.bandwidth_pref_title)),

                GroupSetting.SwitchSetting(
                        title = app.getString(R.string.downsampling_pref_title),
                        summary = app.getString(R.string.downsampling_pref_summary),
                        defValue = false,
                        dialogTitleResId = R.string.downsampling_pref_title,
                        preferences = sharedPreferences,
                        key = "UserInitiatedDownsampling",
                        typeId = app.getStringLocaleEN(R.string.downsampling_pref_title)),
                BasePreference(
                        title = app.getString(R.string.controls_setting_title),
                        typeId = "Title_${app.getStringLocaleEN(R.string.controls_setting_title)}"
                ),
                BasePreference.TogglePreference(
                        title = app.getString(R.string.autohide_video_controls_setting_title),
                        summary = app.getString(R.string.autohide_video_controls_setting_summary),
                        dialogTitleResId = R.string.autohide_video_controls_setting_title,
                        preferences = sharedPreferences,
                        key = "Playback_AutoHide",
                        defValue = false,
                        typeId = app.getStringLocaleEN(R.string.autohide_video_controls_setting_title)),

                BasePreference.SelectionPreference(
                        title = app.getString(R.string.default_ptz_setting_title),
                        summary = app.getString(R.string.default_ptz_setting_summary),
                        dialogTitleResId = R.string.default_ptz_setting_title,
                        selectionDialogTitleResId = app.getString(R.string.default_ptz_setting_title),
                        selectionItems = ArrayList(app.resources.getStringArray(R.array.PTZSettings).asList()),
                        selectionPreference = sharedPreferences,
                        defaultValue = "PTZ Control",
                        showSummary = false,
                        key = "PTZControlMode",
                        typeId = app.getStringLocaleEN(R.string.default_ptz_setting_title)
                ),

                CategoryPreference(
                        title = app.getString(R.string.help_about_title),
                        typeId = "Title_${app.getStringLocaleEN(R.string.help_about_title)}"),
                CategoryPreference.ValueItem(
                        title = app.getString(R.string.menu_milestone),
                        summary = "",
                        dialogTitleResId = R.string.menu_milestone,
                        key = "HELP",
                        typeId = app.getStringLocaleEN(R.string.menu_milestone)),
                CategoryPreference.ValueItem(
                        title = app.getString(R.string.client_version),
                        typeId = app.getStringLocaleEN(R.string.client_version),
                        dialogTitleResId = R.string.client_version,
                        key = "VERSION",
                        summary = app.getString(R.string.label_version_text, app.getString(R.string.app_version)))



                )
        )
        return settings
    }

    /**
     * All three entries are always present and are rebuilt on each call. Unlike the other two,
     * QualitySetting is given no default value, so whatever its constructor supplies applies.
     */
    override fun getVideoPushSettings(): ArrayList<Preference> {
        return arrayListOf(

                IntervalSettingsItem.IntervalSeekbarItem(
                        title = app.getString(R.string.videopush_settings_resolution),
                        summary = app.getString(R.string.videopush_settings_resolution_summary),
                        dialogTitleResId = 1,
                        selectionDialogTitleResId = app.getString(R.string.videopush_settings_resolution),
                        selectionItems = ArrayList(app.resources.getStringArray(R.array.VideoPushQualitySettingsHD).asList()),
                        selectionPreference = sharedPreferences,
                        defaultValue = "auto",
                        key = "CameraResolution",
                        typeId = app.getStringLocaleEN(R.string.videopush_settings_resolution)
                ),


                IntervalSettingsItem.QualitySetting(
                        title = app.getString(R.string.videopush_settings_quality),
                        summary = app.getString(R.string.videopush_settings_quality_summary),
                        dialogTitleResId = 2,
                        selectionItems = ArrayList(app.resources.getStringArray(R.array.VideoPushQualitySettings).asList()),
                        selectionPreference = sharedPreferences,
                        key = "JPEGQuality",
                        typeId = app.getStringLocaleEN(R.string.videopush_settings_quality)

                ),
                IntervalSettingsItem.LocationSetting(
                        title = app.getString(R.string.videopush_settings_location),
                        summary = app.getString(R.string.videopush_settings_location_summary),
                        dialogTitleResId = 3,
                        preferences = sharedPreferences,
                        key = "VideoPushLocation",
                        defValue = false,
                        typeId = app.getStringLocaleEN(R.string.videopush_settings_location))
        )
    }
}
