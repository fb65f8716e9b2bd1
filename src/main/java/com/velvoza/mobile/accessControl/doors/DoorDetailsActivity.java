/*
 * Hosts a details fragment under a toolbar whose home item closes the screen, and passes the
 * launching intent's extras to that fragment. A subclass chooses the fragment by calling
 * setContentFragment from its constructor; otherwise a DoorDetailsFragment is used.
 */
package com.velvoza.mobile.accessControl.doors;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.a0_2;

import com.velvoza.mobile.R;
import com.velvoza.mobile.ux.PermissionAlertActivity;

import doors.DoorDetailsFragment;

import sa.m_2;

import databinding.DoorDetailsBinding;

public class DoorDetailsActivity extends PermissionAlertActivity {

    private Fragment contentFragment;

    private DoorDetailsBinding binding;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.binding = DoorDetailsBinding.inflate(getLayoutInflater());
        // A subclass constructor runs before onCreate, so a fragment it set is kept, and only a
        // missing one gets the default.
        if (this.contentFragment == null) {
            this.contentFragment = new DoorDetailsFragment();
        }
        setContentView(this.binding.getRoot());
        Toolbar toolbar = this.binding.toolbarLayout.toolbar;
        m_2.d(toolbar, "toolbar");
        X0(toolbar);
        ActionBar actionBar = N0();
        if (actionBar != null) {
            actionBar.w(true);
        }
        Bundle extras = getIntent().getExtras();
        // With no extras the fragment is given no arguments.
        if (extras != null) {
            Fragment fragment = this.contentFragment;
            if (fragment != null) {
                fragment.H2(extras);
            }
        }
        a0_2 transaction = C0().q();
        m_2.d(transaction, "beginTransaction(...)");
        Fragment fragment2 = this.contentFragment;
        m_2.b(fragment2);
        transaction.p(R.id.door_details_fragment, fragment2);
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
        // Only the home item has an effect, but true is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Takes effect only when called before onCreate, since onCreate reads the field once to choose
     * the shown fragment.
     */
    protected final void setContentFragment(Fragment fragment) {
        this.contentFragment = fragment;
    }
}
