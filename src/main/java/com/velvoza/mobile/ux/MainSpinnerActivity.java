package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The main screen after login. It opens on the section named by the StartupSpinnerItemId extra
 * (0 views, 1 investigations, 2 alarms, 3 outputs and events, 4 access control, 5 video push) and
 * keeps the alarm id a push asked for. The toolbar's spinner lists the sections the server's
 * features allow; the shown section's fragment gets the user-visible hint, on which it loads.
 * Its list fragments ask it to show or hide the loading state, to hide the toolbar in search
 * modes and to take and release the menu lock.
 */
public class MainSpinnerActivity extends LocalizedActivity implements CheckedListener {
    private static final String TAG = MainSpinnerActivity.class.getSimpleName();

    public Snackbar snackbar;
    private final ReentrantLock menuLock = new ReentrantLock();
    private boolean loading = false;
    private int spinnerItemId = 0;
    private String pendingAlarmId;
    /** The fragment class of each section id; a section is listed when the server supports it. */
    private static final String[] SECTION_FRAGMENTS = {
            "com.velvoza.mobile.ux.ViewListFragment", "com.velvoza.mobile.ux.InvestigationListFragment",
            "com.velvoza.mobile.ux.AlarmsFragment", "com.velvoza.mobile.ux.OutputsAndEventsFragment",
            "com.velvoza.mobile.ux.AccessControlFragment", "com.velvoza.mobile.ux.VideoPushFragment"};
    private static final int[] SECTION_TITLES = {R.string.title_views, R.string.investigations_list_title,
            R.string.section_alarms, R.string.section_outputs_events, R.string.section_access_control,
            R.string.tab_videoPush};
    private final List<Integer> sections = new ArrayList<>();
    private Spinner sectionSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_spinner);
        setSupportActionBar((Toolbar) findViewById(R.id.action_bar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        readStartupExtras(getIntent());
        listSections();
    }

    private void listSections() {
        MainApplication.ConnectionSession session = getMainApp().getSession();
        boolean[] supported = {true,
                session != null && (session.supportsInvestigations() || session.supportsExports()),
                session != null && session.supportsAlarms(),
                session != null && session.supportsOutputsAndEvents(),
                session != null && session.supportsAccessControl(),
                session != null && session.supportsVideoPush()};
        List<String> titles = new ArrayList<>();
        for (int id = 0; id < SECTION_FRAGMENTS.length; id++) {
            if (supported[id]) {
                sections.add(id);
                titles.add(getString(SECTION_TITLES[id]));
            }
        }
        sectionSpinner = findViewById(R.id.section_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getSupportActionBar().getThemedContext(),
                android.R.layout.simple_spinner_item, titles);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sectionSpinner.setAdapter(adapter);
        sectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showSection(sections.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        selectSection();
    }

    private void selectSection() {
        int position = Math.max(0, sections.indexOf(spinnerItemId));
        if (sectionSpinner.getSelectedItemPosition() == position) {
            showSection(sections.get(position));
        } else {
            sectionSpinner.setSelection(position);
        }
    }

    /** Replaces the shown section's fragment, unless it already shows, and hands it the pending alarm. */
    private void showSection(int id) {
        spinnerItemId = id;
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.section_content);
        if (shown == null || !shown.getClass().getName().equals(SECTION_FRAGMENTS[id])) {
            if (shown != null) {
                shown.setUserVisibleHint(false);
            }
            shown = getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), SECTION_FRAGMENTS[id]);
        }
        // handed over before the commit: once this screen is resumed, commitNow runs the fragment's onResume, which opens the pending id
        if (pendingAlarmId != null && shown instanceof AlarmsFragment) {
            ((AlarmsFragment) shown).setPendingAlarmId(pendingAlarmId);
            pendingAlarmId = null;
        }
        if (pendingAlarmId != null && shown instanceof AccessControlFragment) {
            ((AccessControlFragment) shown).setPendingItemId(pendingAlarmId);
            pendingAlarmId = null;
        }
        if (shown.getFragmentManager() == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.section_content, shown).commitNow();
        }
        final Fragment visible = shown;
        if (visible.getView() == null) { // made in onCreate: the hint waits until its views exist
            sectionSpinner.post(() -> visible.setUserVisibleHint(true));
        } else {
            visible.setUserVisibleHint(true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readStartupExtras(intent);
        selectSection();
    }

    private void readStartupExtras(Intent intent) {
        spinnerItemId = intent.getIntExtra("StartupSpinnerItemId", spinnerItemId);
        if (intent.getStringExtra("alarmId") != null) {
            pendingAlarmId = intent.getStringExtra("alarmId");
        }
        Logger.debug(TAG, "Section " + spinnerItemId + ", pending alarm " + pendingAlarmId);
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
        connectionWatcher.pause();
    }

    /** The video push section's start/stop buttons (android:onClick in upstream_page). */
    public void startButtonClicked(View view) {
        ((VideoPushFragment) getSupportFragmentManager().findFragmentById(R.id.section_content)).toggleVideoPush();
    }

    public boolean hasDrawerLayout() {
        return findViewById(R.id.drawer_layout) != null;
    }

    /** Searching or filtering the views: the toolbar keeps its search field and actions, the section spinner steps aside. */
    public void hideToolbar() {
        sectionSpinner.setVisibility(View.GONE);
    }

    public void showToolbar() {
        sectionSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Takes the menu lock; false while it is held, so a second tap does not open a second screen.
     * isLocked is checked first because the holding thread could take a ReentrantLock again.
     */
    public boolean tryAcquireMenuLock() {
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
