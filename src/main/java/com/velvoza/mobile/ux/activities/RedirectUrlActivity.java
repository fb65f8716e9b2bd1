/*
 * Handles an incoming deep link by reading the host of the launching intent's URI. When that host
 * equals the app's final password-change screen string, it resets the application's password
 * change session. It then brings the application's current activity back to the front and
 * finishes, so it never stays on screen.
 */
package com.velvoza.mobile.ux.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;

import auth.PasswordChangeSession;

import java.util.Objects;

public final class RedirectUrlActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Application application = getApplication();
        MainApplication mainApplication = null;
        // Only a MainApplication supplies the session and current activity; with any other
        // Application this activity just finishes.
        if (application instanceof MainApplication) {
            mainApplication = (MainApplication) application;
        }
        if (mainApplication != null) {
            String host = null;
            Intent intent = getIntent();
            if (intent != null) {
                Uri data = intent.getData();
                if (data != null) {
                    host = data.getHost();
                }
            }

            // Objects.equals tolerates a null host, so a missing intent or URI simply skips the
            // reset.
            if (Objects.equals(host, getString(R.string.app_url_change_password_last_screen))) {
                PasswordChangeSession session = mainApplication.getPasswordChangeSession();
                if (session != null) {
                    session.reset();
                }
            }
            Activity topActivity = mainApplication.getCurrentActivity();
            if (topActivity != null) {
                Intent topActivityIntent = new Intent(this, topActivity.getClass());
                // CLEAR_TOP with SINGLE_TOP returns to the existing instance of that class and
                // clears activities above it, instead of stacking a new copy.
                topActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(topActivityIntent);
            }
        }
        finish();
    }
}
