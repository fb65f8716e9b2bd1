/*
 * Shows a dialog of checkboxes, one per alarm state and one per alarm priority, taken from the
 * application's alarm filter lists and pre-checked from the shared AlarmFilter instance. On Done,
 * the checkbox states are written back into that AlarmFilter and saved. The result is then
 * reported to the target fragment, the dialog is dismissed, and the filter settings are reloaded
 * on a background thread. Cancel only cancels the dialog. Each checkbox's view id is its index in
 * its source list, which is how Done maps a checkbox back to its entry.
 */
package com.velvoza.mobile.ux;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.velvoza.mobile.AlarmFilter;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.AlarmStateEntry;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AlarmFilterDialog extends androidx.fragment.app.DialogFragment {
    private MainApplication mainApp;
    /**
     * These lists stay null unless the application returns a non-empty map. A null list leaves its
     * section without checkboxes, so Done never indexes it.
     */
    private List<AlarmStateEntry> states = null;
    private List<AlarmStateEntry> priorities = null;

    /** creates the dialog with an empty arguments bundle */
    static AlarmFilterDialog newInstance() {
        AlarmFilterDialog f = new AlarmFilterDialog();

        // supply an empty bundle as argument.
        Bundle args = new Bundle();
        f.setArguments(args);

        // Style 0 is DialogFragment.STYLE_NORMAL, so the dialog keeps its title bar, whose text
        // onCreateView sets.
        f.setStyle(0, R.style.Dialog);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alarms_filter_dialog, container, false);
        mainApp = (MainApplication) getActivity().getApplication();

        final AlarmFilter filter = AlarmFilter.getInstance();

        // The map is read under the keys "States" and "Priorities". A missing key gives null for
        // that list.
        Map<String, List<AlarmStateEntry>> alarmStatesAndPriorities = mainApp.getAlarmFilters();
        if (alarmStatesAndPriorities != null && alarmStatesAndPriorities.size() > 0)
        {
            states = alarmStatesAndPriorities.get ("States");
            priorities = alarmStatesAndPriorities.get("Priorities");
        }

        final LinearLayout stateList = (LinearLayout) view.findViewById(R.id.state_list);
        if (states != null) {
            for (int i = 0; i < states.size(); i++) {
                AlarmStateEntry state = states.get(i);
                // The checkbox id is the list index i, so both lists reuse ids 0..n-1. This works
                // because each set is searched only within its own LinearLayout. UUID.fromString
                // throws IllegalArgumentException for an id that is not a UUID string.
                addFilterCheckBox(stateList, i, state.getName(), filter.isStateEnabled(UUID.fromString(state.getId())));
            }
        }

        final LinearLayout priorityList = (LinearLayout) view.findViewById(R.id.priority_list);
        if (priorities != null) {
            for (int i = 0; i < priorities.size(); i++) {
                AlarmStateEntry priority = priorities.get(i);
                addFilterCheckBox(priorityList, i, priority.getName(), filter.isPriorityEnabled(UUID.fromString(priority.getId())));
            }
        }

        Button btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel the filter dialog
                getDialog().cancel();
            }
        });

        Button btnDone = view.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int stateCount = stateList.getChildCount();
                for (int i = 0; i < stateCount; i++) {
                    final View v1 = stateList.getChildAt(i);
                    if (v1 instanceof CheckBox) {
                        final CheckBox cb = (CheckBox) v1;
                        // cb.getId() is the index given in addFilterCheckBox. For example, the
                        // third state checkbox has id 2 and updates states.get(2). This relies on
                        // states still being the list that built the checkboxes.
                        filter.setStateEnabled(UUID.fromString(states.get(cb.getId()).getId()), cb.isChecked());
                    }
                }

                final int priorityCount = priorityList.getChildCount();
                for (int i = 0; i < priorityCount; i++) {
                    final View v1 = priorityList.getChildAt(i);
                    if (v1 instanceof CheckBox) {
                        final CheckBox cb = (CheckBox) v1;
                        filter.setPriorityEnabled(UUID.fromString(priorities.get(cb.getId()).getId()), cb.isChecked());
                    }
                }

                // save the filter
                filter.save(getActivity(), mainApp.getAlarmFilters());

                // report the result to the target fragment
                getTargetFragment().onActivityResult(10, -1, null);

                // close the filter dialog
                getDialog().dismiss();
                // Runs after dismiss. reloadSettings only starts a thread, so the click handler
                // returns at once and loadFilterSettingsAsync runs off the UI thread.
                reloadSettings();
            }
        });

        getDialog().setTitle(R.string.filters_dialog_title);
        return view;
    }

    private void reloadSettings()
    {
        // reload the settings in the background
        Thread reloadingSettingsThread = new Thread ("ReloadingSettings") {
            @Override
            public void run() {
                mainApp.loadFilterSettingsAsync();
                super.run();
            }
        };
        reloadingSettingsThread.start();
    }

    /** helper method for adding checkbox for the alarm filter dialogue. */
    private void addFilterCheckBox(LinearLayout rootView, int id, String name, boolean checked) {
        final CheckBox checkBox = new CheckBox(getActivity());
        checkBox.setId(id);
        checkBox.setText(name);
        checkBox.setChecked(checked);

        final Resources resources = getResources();
        float textSize = resources.getDimension(R.dimen.text_size_big);
        float scale = resources.getDisplayMetrics().density;
        // getDimension returns pixels, so dividing by density gives the size in dp before it is
        // applied as sp. The int cast truncates: 27px at density 2.0 gives 13.5, which is set as
        // 13 sp.
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) (textSize / scale));

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, resources.getDimension(R.dimen.alarm_filter_dialog_list_item_margin), resources.getDisplayMetrics());
        // Only a bottom margin is set, which spaces the vertically stacked checkboxes.
        params.setMargins(0, 0, 0, px);
        checkBox.setLayoutParams(params);
        rootView.addView(checkBox);
    }
}
