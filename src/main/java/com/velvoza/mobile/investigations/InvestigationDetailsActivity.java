/*
 * Hosts the investigation details screen. On creation it inflates a view-binding layout and makes
 * its toolbar the support action bar. It then builds an InvestigationDetailsFragment whose
 * arguments copy the "investigationItemId" and "Imported" intent extras, and hands it to a
 * fragment transaction with the alarm_details_fragment container id. setActive only stores a flag,
 * and the options menu comes from menu_investigation_details.
 */
package com.velvoza.mobile.investigations;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velvoza.mobile.R;
import com.velvoza.mobile.ux.LocalizedActivity;

import listeners.ActiveStateListener;

import databinding.ActivityInvestigationDetailsBinding;

public final class InvestigationDetailsActivity extends LocalizedActivity implements ActiveStateListener {
    private ActivityInvestigationDetailsBinding binding;
    private boolean active;

    @Override
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityInvestigationDetailsBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbarLayout.toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        // getSupportActionBar returns null when no action bar is installed, so the call is
        // guarded.
        if (supportActionBar != null) {
            supportActionBar.w(true);
        }
        Bundle bundle = new Bundle();
        // The fragment reads its arguments under the same keys as the intent extras. A missing
        // item id is stored as null.
        bundle.putString("investigationItemId", getIntent().getStringExtra("investigationItemId"));
        // A missing "Imported" extra becomes false.
        bundle.putBoolean("Imported", getIntent().getBooleanExtra("Imported", false));
        Fragment investigationDetailsFragment = new InvestigationDetailsFragment();
        investigationDetailsFragment.setArguments(bundle);
        FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
        beginTransaction.p(R.id.alarm_details_fragment, investigationDetailsFragment);
        beginTransaction.i();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_investigation_details, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }
}
