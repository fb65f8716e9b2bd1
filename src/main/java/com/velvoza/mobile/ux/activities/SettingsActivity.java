package com.velvoza.mobile.ux.activities;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.R;
import com.velvoza.mobile.preferences.Preference;
import com.velvoza.mobile.ux.LocalizedActivity;

/**
 * The settings screen, opened with the extra named Preference's simple name: "Main" for the
 * general settings, "VideoPush" for those of video push. The lists themselves come with the
 * settings issue.
 */
public class SettingsActivity extends LocalizedActivity {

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
        getSupportActionBar().setTitle("VideoPush".equals(page) ? R.string.settings_video_push_title : R.string.menu_settings);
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
