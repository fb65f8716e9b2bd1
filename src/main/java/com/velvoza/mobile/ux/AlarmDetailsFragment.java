/*
 * Shows a single alarm and lets the user change its state, priority and assignee and open its
 * cameras. onActivityCreated shows a progress dialog and loads the alarm on a worker thread, which
 * posts message 101 to updateHandler whether or not the load succeeds; on the main thread that
 * message either fills the views through populateAlarm or closes the dialog and finishes the
 * activity when no alarm came back. populateAlarm builds the spinners from the application's alarm
 * filters, asks ThumbnailLoader for a picture that returns through the ThumbnailListener
 * callbacks, and sets up the camera button. Edits reach the server through acknowledgeAlarm on
 * worker threads, whose failures are posted back to updateHandler as an error dialog.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Spinner;
import android.widget.TextView;

import com.velvoza.mobile.AlarmStateEntry;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ThumbnailLoader;
import com.velvoza.xpmobilesdk.communication.ConfigItem;
import com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * sessionManager, openCameras and setToolbarTitle used here are inherited through CameraLauncher.
 */
public class AlarmDetailsFragment extends CameraLauncher implements ThumbnailLoader.ThumbnailListener
{
    /**
     * Declares no methods; pendingCallback, the only field of this type, is just cleared in
     * onDetach.
     */
    public interface AlarmDetailsCallback
    {
    }

    /**
     * Written by the loader thread and read on the main thread afterwards; it stays null until
     * message 101 arrives, so the click and thumbnail handlers depend on the load having finished.
     */
    private AlarmsFragment.AlarmItem alarm;
    private String alarmId;
    private MainApplication application;
    private Button playbackButton;
    private ProgressDialog progressDialog;
    private AlarmDetailsCallback pendingCallback;
    private ThumbnailLoader thumbnailLoader;
    /**
     * Filled from the application's alarm filters in populateAlarm; spinner positions map one to
     * one onto these list indexes.
     */
    private List<AlarmStateEntry> states = null;
    private List<AlarmStateEntry> priorities = null;
    private ArrayAdapter<String> assignToAdapter = null;
    private Spinner assignToSpinner = null;
    /**
     * Single-element backing array for assignToAdapter: changing element 0 and calling
     * notifyDataSetChanged updates the shown assignee without a new adapter.
     */
    String[] assignToNames = new String[1];

    // Thumbnail views
    private View loadingIndicator;
    private ImageView thumbnailView;

    /**
     * Bound to the looper of the thread that constructs the fragment, which runs its messages and
     * posted runnables; it also receives ConnectionManager messages while registered between
     * onResume and onPause.
     */
    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {

            // What 0 is accepted and ignored; any other code not listed also does nothing.
            case 0:
                break;

            // 101 is posted by the loader thread of onActivityCreated once getAlarm returns or
            // throws.
            case 101: // alarm retrieved by the loading thread

                AlarmsFragment.AlarmItem item = (AlarmsFragment.AlarmItem) msg.obj;
                // If the alarm arrived but the fragment is no longer added, the else branch only
                // closes the dialog and the activity stays open; with a null alarm it also
                // finishes the activity.
                if (item != null && isAdded())
                    populateAlarm();
                else if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    if (item == null && getActivity() != null)
                        getActivity().finish();
                }
                break;
            }
            return;
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Undoes what onResume starts: monitoring and the updateHandler listener.
        sessionManager.pause();
        ConnectionManager.removeListener(this.updateHandler);
    }

    @Override
    public void onResume() {
        super.onResume();
        sessionManager.resume(getActivity());
        // Connection loss is reported only when the session is offline and the server check also
        // fails; the listener is registered either way.
        if (!sessionManager.isOnlineAndConnected()) {
            if (!this.application.checkServerAlive()) {
                ConnectivityStateReceiver.notifyConnectionLost();
            }
        }
        ConnectionManager.addListener(this.updateHandler);
    }

    /**
     * Does nothing when the fragment has no view yet or the id is not in it, so populateAlarm
     * skips absent views instead of failing.
     */
    private void setTextOfView(int resId, String text) {
        if (getView() != null) {
            TextView text_view = (TextView) getView().findViewById(resId);
            if (text_view != null) {
                text_view.setText(text);
            }
        }
    }

    /**
     * Same connectivity check as onResume, but here a failed check also keeps AssignToActivity
     * from opening; the activity receives the alarm's sourceId as AlarmSourceId.
     */
    private void assignAlarm() {
        if (!sessionManager.isOnlineAndConnected()) {
            if (!this.application.checkServerAlive()) {
                ConnectivityStateReceiver.notifyConnectionLost();
                return;
            }
        }

        Intent intent = new Intent(getActivity(), AssignToActivity.class);

        Bundle b = new Bundle();
        b.putString("AlarmSourceId", this.alarm.sourceId);
        intent.putExtras(b);

        // Request code 1 is the one matched in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        this.application = (MainApplication) getActivity().getApplication();
        this.playbackButton = (Button) getActivity().findViewById(R.id.playbackButton);

        String sPlease_wait_msg = getString(R.string.please_wait_msg);
        String sRetrieving_data_views_msg = getString(R.string.retrieving_data_views_msg);
        // Indeterminate dialog that stays up until populateAlarm or the 101 handler dismisses it.
        this.progressDialog = ProgressDialog.show(getActivity(), sPlease_wait_msg, sRetrieving_data_views_msg, true);
        setToolbarTitle("    ");
        // Read the alarm id from the bundle
        if (this.readAlarmId()) {
            // Read the alarm
            Thread thread = new Thread() {
                public void run() {
                    try {
                        // getAlarm blocks, so it runs off the main thread; the finally block posts
                        // 101 even when it throws, carrying whatever alarm holds, which is null
                        // after a failed first load, so the handler finishes the activity instead
                        // of leaving the dialog up.
                        AlarmDetailsFragment.this.alarm = AlarmDetailsFragment.this.application.getAlarm(alarmId);

                    } finally {
                        Message msg = new Message();
                        msg.what = 101;
                        msg.obj = AlarmDetailsFragment.this.alarm;

                        AlarmDetailsFragment.this.updateHandler.sendMessage(msg);
                    }

                    return;
                }
            };
            thread.start();
        } else {
            getActivity().finish();
        }

        this.thumbnailView = (ImageView) getActivity().findViewById(R.id.alarmThumbnail);
        if (this.thumbnailView != null) {
            this.thumbnailView.setOnClickListener(new OnClickListener() {
                // Open the related cameras
                @Override
                public void onClick(View v) {

                    // Clicking the thumbnail opens the related cameras only when cameraId differs
                    // from the all-zero id string.
                    if (!alarm.cameraId.equals("00000000-0000-0000-0000-000000000000"))
                        AlarmDetailsFragment.this.openCameras(AlarmDetailsFragment.this.alarm.relatedCameras, alarm.category, alarm.timestamp, alarm.message);
                }
            });
        }

        // Both thumbnail callbacks hide this indicator, whether loading succeeds or fails.
        this.loadingIndicator = this.getView().findViewById(R.id.alarmLoadingIndicator);

        // Created here but asked for a thumbnail only in populateAlarm, once the alarm and its
        // camera id are known.
        thumbnailLoader = new ThumbnailLoader(getActivity());
        thumbnailLoader.addListener(this);

        assignToSpinner = (Spinner) getView().findViewById(R.id.assign_to_spinner);
        // The spinner only displays the assignee: the touch listener returns true for every event,
        // so its drop-down never opens, and lifting the finger calls assignAlarm to open
        // AssignToActivity instead.
        assignToSpinner.setClickable(false);
        assignToSpinner.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    assignAlarm();
                }
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Handles only the AssignToActivity result started with request code 1 and returned with
        // RESULT_OK; the chosen name arrives as the Username extra.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
        {
            String assignTo = data.getStringExtra("Username");
            data.removeExtra("Username");

            // Choosing the current assignee sends nothing. Example: picking the localized no-one
            // label sends AssignedTo as an empty string, and on success alarm.assignedTo becomes
            // that label, so picking it again is ignored as unchanged.
            if (assignTo != null && !assignTo.equals(alarm.assignedTo)) {

                final HashMap<String, String> values = new HashMap<String, String>();
                if (assignTo.equals(getResources().getString(R.string.assign_to_no_one)))
                {
                    values.put("AssignedTo", "");
                }
                else
                {
                    values.put("AssignedTo", assignTo);
                }


                // Local assignee, adapter and event list change only when the server update
                // succeeds; the update runs on a worker thread and reports back on updateHandler.
                final String assignee = assignTo;
                new Thread() { public void run() {
                // The adapter and dialog are touched only inside the posted runnable, because they
                // belong to the main thread while acknowledgeAlarm runs on this worker.
                final boolean updated = application.acknowledgeAlarm(alarm.alarmId, values);
                updateHandler.post(new Runnable() { public void run() {
                if (!updated) {
                    showUpdateError();
                } else {
                    alarm.assignedTo = assignee;
                    assignToNames[0] = assignee;
                    assignToAdapter.notifyDataSetChanged();
                    refreshEventList();
                }
                }});
                }}.start();
            }
        }
    }

    /**
     * Called only from populateAlarm when the filter map gave a non-empty priorities list.
     */
    private void setupPrioritySpinner() {
        // Priorities are matched against alarm.priorityText as the name together with
        // alarm.priority as the value.
        setupSpinner(R.id.alarm_spinnerPriority, toNameArray(priorities), indexOfItem(priorities, alarm.priorityText, alarm.priority), new OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes priorities directly because toNameArray kept list order;
                // updateAlarmField sends nothing when the entry equals the current priority, which
                // covers the selection the spinner reports when it first lays out.
                AlarmStateEntry item = priorities.get(position);
                updateAlarmField(item, alarm.priorityText, alarm.priority, "Priority");
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
    }

    /**
     * Mirrors setupPrioritySpinner for states, matching alarm.stateText together with alarm.state.
     */
    private void setupStateSpinner() {
        setupSpinner(R.id.alarm_spinnerState, toNameArray(states), indexOfItem(states, alarm.stateText, alarm.state), new OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                AlarmStateEntry item = states.get(position);
                updateAlarmField(item, alarm.stateText, alarm.state, "State");
                // Runs right after updateAlarmField returns, before the worker thread's server
                // call finishes, and also when no change was sent.
                refreshEventList();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }
        });
    }

    /**
     * A null list gives an empty array; otherwise names keep list order, so spinner position i is
     * list index i.
     */
    private String[] toNameArray(List<AlarmStateEntry> list) {
        String[] nameArray;
        if (list != null) {
            nameArray = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                nameArray[i] = list.get(i).getName();
            }
        } else {
            nameArray = new String[0];
        }

        return nameArray;
    }

    /**
     * Both name and value must match, and no match or a null list gives 0. Example: entries (Low,
     * 1) and (High, 2) with text High and id 2 give 1; text High with id 3 gives 0, selecting the
     * first entry.
     */
    private int indexOfItem(List<AlarmStateEntry> list, String text, int id) {
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                AlarmStateEntry item = list.get(i);
                if (item.getValue() == id && item.getName().equals(text)) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Sends the entry's id under paramName only when its value or name differs from the current
     * local pair. The local fields change at once without waiting for the server and stay changed
     * if the update fails, which only shows a dialog. Example: going from (Low, 1) to (High, 2)
     * sets alarm.priority to 2 and priorityText to High before any reply.
     */
    private void updateAlarmField(AlarmStateEntry item, String localValue, int key, String paramName) {
        if (key != item.getValue() || !localValue.equals(item.getName())) {
            final HashMap<String, String> values = new HashMap<String, String>();

            // The server receives the entry's id, not its name or value; the update runs on a
            // worker thread, a failure is shown back on updateHandler.
            values.put(paramName, item.getId().toString());

            new Thread() { public void run() {
            if (!application.acknowledgeAlarm(alarm.alarmId, values)) {
                updateHandler.post(new Runnable() { public void run() { showUpdateError(); } });
            }
            }}.start();

            // paramName picks which pair of alarm fields is updated; any other name is sent to the
            // server but stored nowhere locally.
            if (paramName.equals("Priority")) {
                alarm.priority = item.getValue();
                alarm.priorityText = item.getName();
            }
            else if (paramName.equals("State")) {
                alarm.state = item.getValue();
                alarm.stateText = item.getName();
            }
        }
    }

    /**
     * A missing spinner is skipped; pos comes from indexOfItem, so it is 0 when the current value
     * is not in the list.
     */
    private void setupSpinner(int spinnerLayoutId, String[] nameArray, int pos, OnItemSelectedListener listener) {
        Spinner spinner = (Spinner) getView().findViewById(spinnerLayoutId);
        if (spinner != null) {
            ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), R.layout.spinner_text_view_white, nameArray);
            aa.setDropDownViewResource(R.layout.spinner_drop_down_view_white);

            spinner.setAdapter(aa);
            spinner.setSelection(pos);
            spinner.setOnItemSelectedListener(listener);
        }
    }

    private void showUpdateError() {
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.alarms_updateErrorTitle)).setMessage(getString(R.string.alarms_updateErrorMsg))
        .setNegativeButton(R.string.dlgOKBtn, null).setCancelable(true).show();
    }

    /**
     * Returns true for every menu item, reporting each one as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        item.getItemId();

        return true;
    }

    /**
     * Sets the thumbnail bitmap on the alarm's thumbnail view
     */
    @Override
    public void onThumbnailLoaded(long requestTimestamp, Bitmap thumbnailBitmap) {
        this.loadingIndicator.setVisibility(View.GONE);

        // Transparent background and fit-centre scaling when cameraId differs from the all-zero id
        // string, centre-inside scaling otherwise.
        if (!alarm.cameraId.equals("00000000-0000-0000-0000-000000000000")) {
            this.thumbnailView.setBackgroundColor(0);
            this.thumbnailView.setScaleType(ScaleType.FIT_CENTER);
        } else {
            this.thumbnailView.setScaleType(ScaleType.CENTER_INSIDE);
        }

        this.thumbnailView.setImageBitmap(thumbnailBitmap);
    }

    @Override
    public void onThumbnailFailed(long requestTime) {
        this.loadingIndicator.setVisibility(View.GONE);
        // A failed load falls back to a fixed drawable.
        this.thumbnailView.setImageResource(R.drawable.alarm_with_cameras_icon);
    }

    /**
     * Must run after assignToNames[0] is set in populateAlarm, because the adapter reads that
     * array directly.
     */
    private void setupAssignToSpinner() {

        assignToAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_text_view_white, assignToNames);
        assignToAdapter.setDropDownViewResource(R.layout.spinner_drop_down_view_white);

        assignToSpinner.setAdapter(assignToAdapter);
    }

    /**
     * Runs on the main thread from message 101, once an alarm was loaded and the fragment is
     * added.
     */
    private void populateAlarm() {

        // The progress dialog from onActivityCreated is closed before the views are filled.
        if (this.progressDialog != null && this.progressDialog.isShowing())
            this.progressDialog.dismiss();

        // Update the UI
        setTextOfView(R.id.alarm_name, this.alarm.source);
        setTextOfView(R.id.alarm_msg, this.alarm.message);

        setTextOfView(R.id.alarm_date, this.alarm.getDateText());
        setTextOfView(R.id.alarm_time, this.alarm.getTimeText());
        setTextOfView(R.id.alarm_description, this.alarm.description);
        setTextOfView(R.id.alarm_source, this.alarm.category);
        if (getView() != null) {
            setToolbarTitle(this.alarm.source);
        }

        // An empty assignee shows the localized no-one label; onActivityResult maps that label
        // back to an empty AssignedTo.
        if (alarm.assignedTo.equals("")) {
            assignToNames[0] = getString(R.string.assign_to_no_one);
        } else {
            assignToNames[0] = alarm.assignedTo;
        }

        // The map may lack either key; states and priorities then stay null or keep earlier
        // values, and the matching spinner is not set up.
        Map<String, List<AlarmStateEntry>> record = this.application.getAlarmFilters();

        if (record != null && record.size() > 0) {
            states = record.get("States");
            priorities = record.get("Priorities");
        }

        if (states != null && states.size() > 0) {
            setupStateSpinner();
        }

        if (priorities != null && priorities.size() > 0) {
            setupPrioritySpinner();
        }

        setupAssignToSpinner();

        // The answer comes back through onThumbnailLoaded or onThumbnailFailed.
        thumbnailLoader.requestThumbnail(alarm.cameraId, alarm.timestamp);

        this.setupCameraButton();
    }

    /**
     * Ensures the alarm's own camera is in relatedCameras, prepending an entry built from its
     * category and cameraId when no id matches, then chooses the playback button's text and
     * visibility from the list size. Example: two related cameras without the alarm's camera
     * become three, and the button shows the count 3. Once prepended the camera is found on later
     * calls, so it is added only once.
     */
    private void setupCameraButton() {

        boolean included = false;

        for (ConfigItem i : alarm.relatedCameras) {
            if (i.getId().toString().equals(alarm.cameraId)) {
                included = true;
                break;
            }
        }

        if (!included) {
            alarm.relatedCameras.add(0, new ConfigItem("", alarm.category, "", UUID.fromString(alarm.cameraId)));
        }

        if (alarm.relatedCameras != null && alarm.relatedCameras.size() > 1) {
            this.playbackButton.setVisibility(View.VISIBLE);
            this.playbackButton.setText(getString(R.string.btn_see_cameras_alarm_details, new Object[]{Integer.valueOf(alarm.relatedCameras.size())}));
        } else if (alarm.cameraId.equals("00000000-0000-0000-0000-000000000000") && alarm.relatedCameras.size() <= 1) {
            this.playbackButton.setVisibility(View.GONE);
        } else if (!alarm.cameraId.equals("00000000-0000-0000-0000-000000000000") && alarm.relatedCameras.size() <= 1) {
            this.playbackButton.setVisibility(View.VISIBLE);
            this.playbackButton.setText(getResources().getString(R.string.btn_see_camera));
        } else {
            this.playbackButton.setVisibility(View.GONE);
        }

        playbackButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                AlarmDetailsFragment.this.openCameras(alarm.relatedCameras, alarm.category, alarm.timestamp, alarm.message);
            }
        });

        // Shows getType of the first list entry; that entry is the alarm's own camera only when
        // the prepend above happened.
        TextView cameraNameView = (TextView) getActivity().findViewById(R.id.alarm_camera_name);

        if (cameraNameView != null) {
            if (alarm.relatedCameras.isEmpty() || alarm.cameraId.equals("00000000-0000-0000-0000-000000000000")) {
                cameraNameView.setVisibility(View.GONE);
            } else {
                cameraNameView.setVisibility(View.VISIBLE);
                cameraNameView.setText(alarm.relatedCameras.get(0).getType());
            }
        }

    }

    /**
     * Reads ALARM_ID from the arguments, which must be set before onActivityCreated; the loader
     * thread passes it to getAlarm.
     */
    private boolean readAlarmId() {
        this.alarmId = this.getArguments().getString("ALARM_ID");
        return true;
    }

    private String firstParam;
    private String secondParam;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");

        }

        // Lets this fragment's onOptionsItemSelected receive menu calls.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alarm_details_fragment, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.pendingCallback = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Refreshes the event list
     */
    private void refreshEventList() {
        // Only acts when getActivity() has a drawer_layout view and is a MainSpinnerActivity. Only the first
        // AlarmsFragment found is reloaded.
        if (getActivity().findViewById(R.id.drawer_layout) != null && getActivity() instanceof MainSpinnerActivity) {
            for (int i = 0; i < getFragmentManager().getFragments().size(); i++) {
                if (getFragmentManager().getFragments().get(i) instanceof AlarmsFragment) {
                    AlarmsFragment f = (AlarmsFragment) getFragmentManager().getFragments().get(i);
                    f.loadAlarms(0);
                    return;
                }
            }
        }
    }
}
