package com.velvoza.mobile.ux.activities;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.preferences.Preference;
import com.velvoza.mobile.settings.SettingsStore;
import com.velvoza.mobile.settings.SharedPreferencesSettings;
import com.velvoza.mobile.ux.LocalizedActivity;
import com.velvoza.mobile.ux.settings.SettingsAdapter;
import com.velvoza.mobile.viewmodel.SettingsViewModel;

import java.util.ArrayList;

/**
 * The settings screen, opened with the extra named Preference's simple name: "Main" for the
 * general settings (MainApplication's preferences, loaded again after each change), "VideoPush"
 * for those of video push (the VideoPushPref_ file VideoPushFragment reads).
 */
public class SettingsActivity extends LocalizedActivity {

    private boolean videoPush;
    private SharedPreferences preferences;
    private SettingsStore store;
    private SettingsAdapter adapter;

    /** Whether the device's location setting is on. */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return manager != null && manager.isLocationEnabled();
        }
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_screen);
        setSupportActionBar((Toolbar) findViewById(R.id.action_bar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String page = getIntent().getStringExtra(Preference.class.getSimpleName());
        videoPush = "VideoPush".equals(page);
        getSupportActionBar().setTitle(videoPush ? R.string.settings_video_push_title : R.string.menu_settings);
        preferences = getSharedPreferences(videoPush ? "VideoPushPref_" : "XProtectMobile_Preferences", MODE_PRIVATE);
        store = new SharedPreferencesSettings(preferences, (MainApplication) getApplication());
        adapter = new SettingsAdapter(this, R.layout.layout_settings_item, settings(),
                new SettingsViewModel(this, store, this::onSettingChanged));
        ((ListView) findViewById(R.id.settings_list)).setAdapter(adapter);
    }

    private ArrayList<Preference> settings() {
        return videoPush ? store.getVideoPushSettings() : store.getSettings();
    }

    /** Shows the stored values again; the app takes up a general setting at once. */
    private void onSettingChanged() {
        if (!videoPush) {
            ((MainApplication) getApplication()).loadPreferences(preferences);
        }
        adapter.setItems(settings());
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
