/*
 * Shows one alarm's details in an AlarmDetailsFragment, chosen by the alarmId extra of the
 * launching intent, and offers a map menu item once a camera is known. The fragment reports a
 * selected camera through onCameraSelected, which stores its id and reveals the map item. Choosing
 * that item calls AlarmActions.showOnMap with the camera id, the alarm id and the label
 * AlarmDetails. If a camera is reported before the menu exists, that call does not make the item
 * visible.
 */
package com.velvoza.mobile.alarms;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.R;
import com.velvoza.mobile.ux.LocalizedActivity;

import actions.AlarmActions;

import sa.m_2;

import databinding.ActivityInvestigationDetailsBinding;

public final class AlarmDetailsActivity extends LocalizedActivity implements AlarmDetailsFragment.OnCameraSelectedListener {

    private MenuItem mapMenuItem;

    private String cameraId;

    private ActivityInvestigationDetailsBinding binding;

    /**
     * Stays empty unless readAlarmId finds the extra, and without it no fragment is created.
     */
    private String alarmId = "";

    // Reads the alarm id from the intent extras; returns false when it is missing.
    private final boolean readAlarmId() {
        BaseBundle extras = getIntent().getExtras();
        if (extras != null) {
            String string = extras.getString("alarmId");
            if (string != null) {
                this.alarmId = string;
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCameraSelected(String cameraId) {
        m_2.e(cameraId, "cameraId");
        // Each selection replaces the previous one, so the map opens on the latest camera.
        this.cameraId = cameraId;
        MenuItem menuItem = this.mapMenuItem;
        if (menuItem != null) {
            menuItem.setVisible(true);
        }
    }

    public void openMap() {
        String str = this.cameraId;
        if (str != null) {
            // Does nothing until a camera has been selected.
            AlarmActions.showOnMap(this, str, this.alarmId, "AlarmDetails");
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActivityInvestigationDetailsBinding newBinding = ActivityInvestigationDetailsBinding.inflate(getLayoutInflater());
        this.binding = newBinding;
        ActivityInvestigationDetailsBinding activityInvestigationDetailsBinding = null;
        if (newBinding == null) {
            m_2.n("binding");
            newBinding = null;
        }
        setContentView(newBinding.getRoot());
        ActivityInvestigationDetailsBinding activityInvestigationDetailsBinding2 = this.binding;
        if (activityInvestigationDetailsBinding2 == null) {
            m_2.n("binding");
        } else {
            activityInvestigationDetailsBinding = activityInvestigationDetailsBinding2;
        }
        Toolbar toolbar = activityInvestigationDetailsBinding.toolbarLayout.toolbar;
        m_2.d(toolbar, "toolbar");
        X0(toolbar);
        ActionBar actionBar = N0();
        if (actionBar != null) {
            actionBar.w(true);
        }
        // Without an alarmId extra, no fragment is added to the container.
        if (readAlarmId()) {
            AlarmDetailsFragment alarmDetailsFragment = AlarmDetailsFragment.Companion.newInstance(this.alarmId, this);
            C0().q().p(R.id.alarm_details_fragment, alarmDetailsFragment).k();
        }
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        m_2.e(menu, "menu");
        getMenuInflater().inflate(R.menu.alarm_details_menu, menu);
        // Kept so onCameraSelected can show the item later; it is null until this runs.
        this.mapMenuItem = menu.findItem(R.id.item_map);
        return true;
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        m_2.e(item, "item");
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
        } else if (itemId == R.id.item_map) {
            openMap();
        }
        return true;
    }
}
