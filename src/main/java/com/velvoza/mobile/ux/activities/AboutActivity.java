package com.velvoza.mobile.ux.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.velvoza.mobile.R;
import com.velvoza.mobile.ux.LocalizedActivity;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends LocalizedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        text.setText(getString(R.string.app_name_full) + "\n" + getString(R.string.label_version_text, getString(R.string.app_version)));
        setContentView(text);
    }
}
