/*
 * Shows one canvas from a list passed in the launching intent as a fragment. The entry chosen is
 * the one whose value matches the selected canvas name. Content is marked secure except on an
 * emulator. Back pops pushed fragments until one entry remains. Destroying the activity stops all
 * video channels on a separate thread.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;

import java.util.concurrent.locks.ReentrantLock;

public class CanvasSpinnerActivity extends BaseActivity implements CheckedListener {

    private static final String TAG = CanvasSpinnerActivity.class.getSimpleName();

    private Fragment currentFragment = null;
    private boolean lockFlag = false;
    private ReentrantLock menuLock = new ReentrantLock();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getMainApp().isEmulator()) {
            // FLAG_SECURE blocks screenshots and display on non-secure screens.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.canvas_container);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(mToolbar);

        String selectedCanvasName = getIntent().getExtras().getString(Intent.EXTRA_UID);

        Parcelable[] viewCanvasChildren = getIntent().getExtras().getParcelableArray("ItemsArray");
        // The first entry is the fallback when nothing matches.
        int currentSelection = 0;
        if (viewCanvasChildren != null) {
            // Scanning starts at index 1, and a later match overrides an earlier one.
            for (int i = 1; i < viewCanvasChildren.length; i++) {
                ViewDataItem current = (ViewDataItem) viewCanvasChildren[i];
                if (current.isViewType() && current.getValue().equals(selectedCanvasName)) {
                    currentSelection = i;
                }
            }
        }

        showItemFragment((ViewDataItem) viewCanvasChildren[currentSelection]);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any menu lock still held is released when the activity returns to the foreground.
        clearCurrentActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Channels are stopped on a new thread so onDestroy does not wait for them.
        Thread videoCleaner = new Thread("Destroy all active video threads.") {
            @Override
            public void run() {
                ((MainApplication) getApplication()).stopAllVideoChannels();
            }
        };
        videoCleaner.start();
    }

    protected void clearCurrentActivity() {
        try {
            // isLocked is true if any thread holds the lock. unlock from a thread that does not
            // hold it throws IllegalMonitorStateException, which the empty catch swallows.
            if (menuLock.isLocked()) {
                Logger.debug(TAG, "AB Menu action release lock.");
                menuLock.unlock();
            }
        } catch (Exception e) {
        }
    }

    public boolean showItemFragment(ViewDataItem viewItem) {

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if (null == currentFragment) {
            CanvasFragment2 newItem = new CanvasFragment2(viewItem.getName(), viewItem.getValue(),
                    viewItem.getPosition());
            // The first fragment replaces one restored after recreation, without a back stack
            // entry; later ones replace it and are pushed on the back stack.
            fragmentTransaction.replace(R.id.grid_fragment, newItem).commit();
        } else {
            CanvasFragment2 newItem = new CanvasFragment2(viewItem.getName(), viewItem.getValue(),
                    viewItem.getPosition());
            fragmentTransaction.replace(R.id.grid_fragment, newItem).addToBackStack((String) null).commit();
        }
        // The result is always false.
        return false;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fManager = getSupportFragmentManager();
        Logger.debug(TAG, "fManager.getBackStackEntryCount(): " + fManager.getBackStackEntryCount());
        // With one entry or none, back uses the default behaviour and finishes the activity rather
        // than emptying the stack. For example, with two pushed fragments the first back pops to
        // one and the next back closes the activity.
        if (fManager.getBackStackEntryCount() > 1) {
            fManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onChecked(boolean isChecked) {
        // Records the latest checked state reported by the listener.
        lockFlag = isChecked;
    }
}
