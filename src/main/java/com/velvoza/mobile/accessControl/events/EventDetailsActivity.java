/*
 * Shows an event's details by placing a new EventDetailsFragment under a toolbar whose home item
 * closes the screen. The launching intent's extras, when present, become that fragment's
 * arguments; apart from the view binding no state is kept.
 */
package com.velvoza.mobile.accessControl.events;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.a0_2;

import com.velvoza.mobile.R;
import com.velvoza.mobile.ux.LocalizedActivity;

import events.EventDetailsFragment;

import sa.m_2;

import databinding.EventDetailsBinding;

public final class EventDetailsActivity extends LocalizedActivity {

    private EventDetailsBinding binding;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        EventDetailsBinding newBinding = EventDetailsBinding.inflate(getLayoutInflater());
        this.binding = newBinding;
        // Stays null when there is no intent or the intent has no extras; the fragment is then
        // created without arguments.
        Bundle extras = null;
        if (newBinding == null) {
            m_2.n("binding");
            newBinding = null;
        }
        setContentView(newBinding.getRoot());
        EventDetailsBinding eventDetailsBinding = this.binding;
        if (eventDetailsBinding == null) {
            m_2.n("binding");
            eventDetailsBinding = null;
        }
        X0(eventDetailsBinding.toolbarLayout.toolbar);
        ActionBar actionBar = N0();
        if (actionBar != null) {
            actionBar.w(true);
        }
        Intent intent = getIntent();
        if (intent != null) {
            extras = intent.getExtras();
        }
        // A new fragment is built on every onCreate, not reused from an earlier one.
        Fragment eventDetailsFragment = new EventDetailsFragment();
        if (extras != null) {
            eventDetailsFragment.H2(extras);
        }
        a0_2 transaction = C0().q();
        m_2.d(transaction, "beginTransaction(...)");
        transaction.p(R.id.event_details_fragment, eventDetailsFragment);
        transaction.i();
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        m_2.e(menu, "menu");
        return true;
    }

    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        m_2.e(item, "item");
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
