/*
 * Hosts a door details fragment in this activity's layout and passes the launching intent's extras
 * to it as arguments. The up button closes the activity, and the options menu stays empty.
 */
package com.velvoza.mobile.ux;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.velvoza.mobile.R;

public class DoorDetailsActivity extends PermissionAlertActivity {
    protected Fragment detailsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment is created only when none is set. On recreation, the replace below swaps out
        // the fragment the system restored.
        if (null == detailsFragment) {
            detailsFragment = new DoorDetailsFragment();
        }

        setContentView(R.layout.door_details_form);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Get parameters and attach them to the DoorDetailsFragment.
        Bundle fragmentParameters = getIntent().getExtras();
        if (fragmentParameters != null) {
            detailsFragment.setArguments(fragmentParameters);
        }

        //Attach fragment to activity.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.door_details_fragment, detailsFragment)
                .commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Every item is reported as handled.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu, which has no items here.
        return true;
    }

}
