/*
 * Shows details for an alarm opened from a push notification. onCreate reads the alarmId extra
 * placed by MilestonePushMessage.toBundle and, when present, puts an AlarmDetailsFragment with
 * that id as its ALARM_ID argument into the alarm_details_fragment container.
 */
package com.velvoza.mobile.ux;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvoza.mobile.R;

public class AlarmDetailsActivity extends LocalizedActivity {
    private String alarmId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.alarm_details_form);
        setSupportActionBar((Toolbar)findViewById(R.id.action_bar));
        ActionBar b = getSupportActionBar();
       b.setDisplayHomeAsUpEnabled(true);
        // Without an alarmId extra no fragment is added here, leaving the container as the layout
        // defines it.
        boolean isCustomAlarmIntent = clearCurrentActivity();
        if(isCustomAlarmIntent){
            Bundle bundle = new Bundle();
            bundle.putString("ALARM_ID",alarmId);
            Fragment alarmDetailsFragment = new AlarmDetailsFragment();
            alarmDetailsFragment.setArguments(bundle);
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction().replace(R.id.alarm_details_fragment,alarmDetailsFragment);
            transaction.commit();
        }
    }

    private boolean clearCurrentActivity(){
        // Stores alarmId and returns true only when the extra is present; the intent must carry
        // extras, since getExtras is used without a null check.
        if(getIntent().getExtras().get("alarmId") != null){
            alarmId = getIntent().getExtras().getString("alarmId");
            return true;
        }
        else return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up finishes the activity; every item, handled or not, returns true.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No menu is inflated; returning true still lets the empty menu be shown.
        return true;
    }
}
