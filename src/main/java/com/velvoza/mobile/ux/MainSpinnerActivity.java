package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.R;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The main screen after login. It opens on the section named by the StartupSpinnerItemId extra
 * (0 views, 1 investigations, 2 alarms, 4 access control) and keeps the alarm id a push asked for.
 * Its list fragments ask it to show or hide the loading state, to hide the toolbar in search
 * modes and to take and release the menu lock. The sections themselves are hosted by the issues
 * that bring in their fragments.
 */
public class MainSpinnerActivity extends LocalizedActivity implements CheckedListener {
    private static final String TAG = MainSpinnerActivity.class.getSimpleName();

    public Snackbar snackbar;
    private final ReentrantLock menuLock = new ReentrantLock();
    private boolean loading = false;
    private int spinnerItemId = 0;
    private String pendingAlarmId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_spinner);
        setSupportActionBar((Toolbar) findViewById(R.id.action_bar));
        readStartupExtras(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readStartupExtras(intent);
    }

    private void readStartupExtras(Intent intent) {
        spinnerItemId = intent.getIntExtra("StartupSpinnerItemId", spinnerItemId);
        if (intent.getStringExtra("alarmId") != null) {
            pendingAlarmId = intent.getStringExtra("alarmId");
        }
        Logger.debug(TAG, "Section " + spinnerItemId + ", pending alarm " + pendingAlarmId);
    }

    public int getSpinnerItemId() {
        return spinnerItemId;
    }

    public String getPendingAlarmId() {
        return pendingAlarmId;
    }

    @Override
    public void onResume() {
        super.onResume();
        releaseMenuLock();
    }

    public void resumeConnectivity() {
        connectionWatcher.resume(this);
    }

    public void pauseConnectivity() {
        connectionWatcher.startMonitoring();
    }

    public boolean hasDrawerLayout() {
        return findViewById(R.id.drawer_layout) != null;
    }

    public void hideToolbar() {
        findViewById(R.id.action_bar).setVisibility(View.GONE);
    }

    public void showToolbar() {
        findViewById(R.id.action_bar).setVisibility(View.VISIBLE);
    }

    /**
     * Takes the menu lock; false while it is held, so a second tap does not open a second screen.
     * isLocked is checked first because the holding thread could take a ReentrantLock again.
     */
    public boolean clearCurrentActivity() {
        if (menuLock.isLocked())
            return false;
        return menuLock.tryLock();
    }

    public void releaseMenuLock() {
        try {
            if (menuLock.isLocked()) {
                menuLock.unlock();
            }
        } catch (Exception e) {
        }
    }

    /** The loading state of the shown section: the screen stays awake while it loads. */
    @Override
    public void onChecked(boolean checked) {
        loading = checked;
        if (checked) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public boolean isLoading() {
        return loading;
    }
}
