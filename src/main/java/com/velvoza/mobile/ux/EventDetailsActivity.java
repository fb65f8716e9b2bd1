/*
 * Hosts an event details fragment and hands it the launching intent's extras as arguments. The up
 * button closes the activity, and the options menu has no items.
 */
package com.velvoza.mobile.ux;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.velvoza.mobile.R;

public class EventDetailsActivity extends LocalizedActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.event_details_form);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();

        // A new fragment is made on every onCreate, and replace swaps out any fragment restored
        // into the container.
        Fragment fragment = new EventDetailsFragment();
        if (extras != null) {
            fragment.setArguments(extras);
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.event_details_fragment, fragment)
                .commit();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only delegates to the superclass.
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        // Every item, not only up, counts as handled.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
