/*
 * Backs SettingsStore with one Android SharedPreferences instance and the application object. The
 * three put methods write one value per call. The two getters build fresh lists of preference
 * objects, and every object is handed the same SharedPreferences plus its own key. getSettings
 * adds headers and items in a fixed sequence, but skips some items depending on resource flags and
 * app state. getVideoPushSettings always returns the same three items. Titles come from string
 * resources, and content descriptions come from getLocalizedString.
 */
package com.velvoza.mobile.settings

import android.content.SharedPreferences

import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R
import com.velvoza.mobile.preferences.BasePreference
import com.velvoza.mobile.preferences.CategoryPreference
import com.velvoza.mobile.preferences.IntervalSettingsItem
import com.velvoza.mobile.preferences.Preference
import com.velvoza.mobile.preferences.TextPreference

/**
 * Both constructor values are kept for the life of the object and are read again on every getter
 * call, so later calls pick up current resources and app state rather than cached results.
 */
class SharedPreferencesSettings(
        private val sharedPreferences: SharedPreferences,
        private val app: MainApplication) : SettingsStore {


    /**
     * Each put opens its own editor and calls apply(), which updates the in-memory values at once
     * and writes to disk in the background. Writing an existing key replaces its value, even if
     * the old value had a different type.
     */
    override fun putBoolean2(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    /**
     * Uses the same single-key edit and apply() pattern as putBoolean2.
     */
    override fun putInt2(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    /**
     * Same pattern; the value parameter is non-null, so this method never writes a null string.
     */
    override fun putString2(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }


    /**
     * Entries appear in the list in the order they are added, so a skipped conditional item moves
     * every later item up one position. For example, if the demo-server flag is false, the build
     * is not standard and push is available, the list begins with the general header, KeepAlive
     * and then PushNotifications.
     */
    override fun getSettings(): ArrayList<Preference> {
        // A new list is made on each call, so a caller that changes the returned list does not
        // affect later calls.
        val settings = ArrayList<Preference>()

        // Section headers take only a title and a content description, and the description is
        // prefixed with "Title_" to tell it apart from the item that shares its text.
        settings.add(TextPreference(
                title = app.getString(R.string.general_setting_title),
                contentDescription = "Title_${app.getLocalizedString(R.string.general_setting_title)}"
        ))


        // For order, this item and the later ones in this method pass the title's string resource
        // ID, an integer, rather than a position number. KeepAlive starts unchecked when no value
        // is stored.
        settings.add(TextPreference.IntegerTogglePreference(
                title = app.getString(R.string.keepalive_pref_title),
                description = app.getString(R.string.keepalive_pref_summary),
                order = R.string.keepalive_pref_title,
                sharedPreferences = sharedPreferences,
                sharedPreferencesKey = "KeepAlive",
                isDefaultChecked = false,
                contentDescription = app.getLocalizedString(R.string.keepalive_pref_title)
        ))

        // The demo-server toggle is added only when the boolean resource oem_enable_demo_server is
        // true.
        if (app.resources.getBoolean(R.bool.oem_enable_demo_server)) {
            // The stored key is HideDemoServer and it starts unchecked.
            settings.add(TextPreference.IntegerTogglePreference(
                    title = app.getString(R.string.hide_demoserver_title),
                    description = app.getString(R.string.hide_demoserver_summary),
                    order = R.string.hide_demoserver_title,
                    sharedPreferences = sharedPreferences,
                    sharedPreferencesKey = "HideDemoServer",
                    isDefaultChecked = false,
                    contentDescription = app.getLocalizedString(R.string.hide_demoserver_title)
            ))

        }

        // The usage-data toggle is added only when isStandardBuild returns true. Its description
        // joins the usage text, one space and the string returned by getPrivacyLinkHtml.
        if (app.isStandardBuild()) {
            // This toggle passes defaultInt = -2 and gives no isDefaultChecked, so the constructor's default
            // applies.
            settings.add(TextPreference.IntegerTogglePreference(
                    title = app.getString(R.string.provide_usage_data),
                    description = "${app.getString(R.string.usage_data_description)} ${app.getPrivacyLinkHtml()}",
                    order = R.string.provide_usage_data,
                    sharedPreferences = sharedPreferences,
                    sharedPreferencesKey = "AnalyticsMode",
                    contentDescription = app.getLocalizedString(R.string.provide_usage_data),
                    defaultInt = -2
            ))
        }

        // The push toggle is skipped when isPushUnavailable returns true. Unlike the other toggles
        // above, it starts checked.
        if (!app.isPushUnavailable()) {
            settings.add(TextPreference.IntegerTogglePreference(
                    title = app.getString(R.string.push_notifications_title),
                    description = app.getString(R.string.push_notifications_summary),
                    order = R.string.push_notifications_title,
                    sharedPreferences = sharedPreferences,
                    sharedPreferencesKey = "PushNotifications",
                    isDefaultChecked = true,
                    contentDescription = app.getLocalizedString(R.string.push_notifications_title)
            ))
        }

        // Everything from here to the end is appended unconditionally, in the order listed: the
        // video-quality header, the FPS selection, the bandwidth and downsampling toggles, the
        // controls header, the auto-hide toggle, the PTZ selection, the help header and two value
        // items. Each selection copies its string-array resource into a new ArrayList. The value
        // items carry the fixed values "HELP" and "VERSION".
        settings.addAll(listOf(
                BasePreference(
                        title = app.getString(R.string.video_quality_setting_title),
                        contentDescription = "Title_${app.getLocalizedString(R.string.video_quality_setting_title)}"
                ),
                BasePreference.SelectionPreference(
                        title = app.getString(R.string.fps_pref_title),
                        description = app.getString(R.string.fps_pref_summary),
                        order = R.string.fps_pref_title,
                        page = app.getString(R.string.fps_pref_title),
                        optionsList = ArrayList(app.resources.getStringArray(R.array.FPSSettings).asList()),
                        sharedPreferences = sharedPreferences,
                        defaultValue = "10 frames",
                        sharedPreferencesKey = "FPS",
                        contentDescription = app.getLocalizedString(R.string.fps_pref_title)),

                BasePreference.TogglePreference(
                        title = app.getString(R.string.bandwidth_pref_title),
                        description = app.getString(R.string.bandwidth_pref_summary),
                        order = R.string.bandwidth_pref_title,
                        sharedPreferences = sharedPreferences,
                        sharedPreferencesKey = "BandwidthOptimization",
                        isDefaultChecked = true,
                        contentDescription = app.getLocalizedString(R.string.bandwidth_pref_title)),

                BasePreference.TogglePreference(
                        title = app.getString(R.string.downsampling_pref_title),
                        description = app.getString(R.string.downsampling_pref_summary),
                        isDefaultChecked = false,
                        order = R.string.downsampling_pref_title,
                        sharedPreferences = sharedPreferences,
                        sharedPreferencesKey = "UserInitiatedDownsampling",
                        contentDescription = app.getLocalizedString(R.string.downsampling_pref_title)),
                BasePreference(
                        title = app.getString(R.string.controls_setting_title),
                        contentDescription = "Title_${app.getLocalizedString(R.string.controls_setting_title)}"
                ),
                BasePreference.TogglePreference(
                        title = app.getString(R.string.autohide_video_controls_setting_title),
                        description = app.getString(R.string.autohide_video_controls_setting_summary),
                        order = R.string.autohide_video_controls_setting_title,
                        sharedPreferences = sharedPreferences,
                        sharedPreferencesKey = "Playback_AutoHide",
                        isDefaultChecked = false,
                        contentDescription = app.getLocalizedString(R.string.autohide_video_controls_setting_title)),

                BasePreference.SelectionPreference(
                        title = app.getString(R.string.default_ptz_setting_title),
                        description = app.getString(R.string.default_ptz_setting_summary),
                        order = R.string.default_ptz_setting_title,
                        page = app.getString(R.string.default_ptz_setting_title),
                        optionsList = ArrayList(app.resources.getStringArray(R.array.PTZSettings).asList()),
                        sharedPreferences = sharedPreferences,
                        defaultValue = "PTZ Control",
                        useSummary = false,
                        sharedPreferencesKey = "PTZControlMode",
                        contentDescription = app.getLocalizedString(R.string.default_ptz_setting_title)
                ),

                CategoryPreference(
                        title = app.getString(R.string.help_about_title),
                        contentDescription = "Title_${app.getLocalizedString(R.string.help_about_title)}"),
                CategoryPreference.ValueItem(
                        title = app.getString(R.string.menu_milestone),
                        description = "",
                        order = R.string.menu_milestone,
                        value = "HELP",
                        contentDescription = app.getLocalizedString(R.string.menu_milestone)),
                CategoryPreference.ValueItem(
                        title = app.getString(R.string.client_version),
                        contentDescription = app.getLocalizedString(R.string.client_version),
                        order = R.string.client_version,
                        value = "VERSION",
                        description = app.getString(R.string.label_version_text, app.getString(R.string.app_version)))



                )
        )
        // The list always contains the two leading entries and the appended block, plus zero to
        // three conditional toggles.
        return settings
    }

    /**
     * Builds three items with fixed order numbers 1, 2 and 3 instead of resource IDs, and with no
     * conditions. Resolution defaults to "auto" and location starts unchecked. Quality is given no
     * default here, and the two option lists come from different string arrays.
     */
    override fun getVideoPushSettings(): ArrayList<Preference> {
        // arrayListOf returns a new mutable ArrayList on every call, so it matches the declared
        // return type without a copy.
        return arrayListOf(

                IntervalSettingsItem.IntervalSeekbarItem(
                        title = app.getString(R.string.videopush_settings_resolution),
                        description = app.getString(R.string.videopush_settings_resolution_summary),
                        order = 1,
                        page = app.getString(R.string.videopush_settings_resolution),
                        optionsList = ArrayList(app.resources.getStringArray(R.array.VideoPushQualitySettingsHD).asList()),
                        sharedPreferences = sharedPreferences,
                        defaultValue = "auto",
                        sharedPreferencesKey = "CameraResolution",
                        contentDescription = app.getLocalizedString(R.string.videopush_settings_resolution)
                ),


                IntervalSettingsItem.QualitySetting(
                        title = app.getString(R.string.videopush_settings_quality),
                        description = app.getString(R.string.videopush_settings_quality_summary),
                        order = 2,
                        optionsList = ArrayList(app.resources.getStringArray(R.array.VideoPushQualitySettings).asList()),
                        sharedPreferences = sharedPreferences,
                        sharedPreferencesKey = "JPEGQuality",
                        contentDescription = app.getLocalizedString(R.string.videopush_settings_quality)

                ),
                IntervalSettingsItem.LocationSetting(
                        title = app.getString(R.string.videopush_settings_location),
                        description = app.getString(R.string.videopush_settings_location_summary),
                        order = 3,
                        sharedPreferences = sharedPreferences,
                        sharedPreferencesKey = "VideoPushLocation",
                        isDefaultChecked = false,
                        contentDescription = app.getLocalizedString(R.string.videopush_settings_location))
        )
    }
}
