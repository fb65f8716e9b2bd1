/*
 * Lists the outputs and events the user can trigger, fetched from the connected server on a
 * background thread and shown in a ListView. onCreate starts with only the outputs of the cameras
 * passed in the "cameras_list" intent extra. If that finds nothing, a dialog offers to reload with
 * every output and event on the server. Tapping a row opens a confirmation dialog whose positive
 * button sends a TriggerOutput or TriggerEvent command from another thread. Each loadOutputs call
 * rebuilds the list, its adapter and the click listener, which share one list that the worker
 * thread fills before the UI is told to refresh.
 */
package com.velvoza.mobile.ux;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.R;
import com.velvoza.mobile.Logger;
import com.velvoza.xpmobilesdk.communication.Command;
import com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity that shows a list of all outputs (and output events) associated with the selected
 * camera if the user has the necessary permissions.
 *
 */
public class OutputsActivity extends BaseActivity {

	// UI variables
	private ListView outputsListView;

    /**
     * Called when the activity is starting. This is where most initialization should go: calling
     * setContentView(int) to inflate the activity's UI, using findViewById(int) to programmatically
     * interact with widgets in the UI, calling managedQuery(android.net.Uri, String[], String,
     * String[], String) to retrieve cursors for data being displayed, etc.
     *
     * @param savedInstanceState  If the activity is being re-initialized after previously being
     *                            shut down then this Bundle contains the data it most recently
     *                            supplied in onSaveInstanceState(Bundle). Note: Otherwise it is
     *                            null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and display on non-secure screens. It is left off when
        // running on an emulator.
        if(!getMainApp().isEmulator()) {
        	getWindow().addFlags(LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_outputs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.menu_outputs);

        outputsListView = (ListView)findViewById(R.id.outpust_list_view);

        // Starts with the camera-scoped list; the full list is loaded only after the user accepts
        // the no-outputs dialog.
        loadOutputs(false);
    }

    @Override
        public void onResume(){
            super.onResume();
            // Asks for a connectivity recheck only when the connection is down and the app is not
            // in offline mode, so a lost connection is looked at again whenever the screen returns
            // to the foreground.
            if (!getConnectionWatcher().isOnlineAndConnected() && !getMainApp().isOfflineMode()) {
                ConnectivityStateReceiver.checkConnectivity();
            }
        }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Leaving the screen goes through onBackPressed, so it behaves exactly like the back button.
     */
    private void clearCurrentActivity() {
        onBackPressed();
    }

    private void showNoOutputsDialog(){
        AlertDialog dialog = DialogUtils.createAlertBuilder(this, R.style.CustomAlertDialogStyle)
                .setNegativeButton(R.string.dlgNoBtn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        clearCurrentActivity();
                    }
                })
                .setPositiveButton(R.string.dlgYesBtn, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Yes" reloads without the camera filter, so loadOutputs builds a new
                        // list and adapter holding every output and event on the server.
                        loadOutputs(true);
                    }
                })
                .setOnCancelListener(new OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearCurrentActivity();
                    }
                })
                .create();

        Intent it = getIntent();
        // The message says whether the filtered set came from one camera or from a view of
        // several. The extra must hold the string "true" for the single-camera text.
        if (it.getStringExtra("from_single_camera").equals("true")) {
            dialog.setMessage(getResources().getString(R.string.oe_output_camera_no_outputs));
        }else {
            dialog.setMessage(getResources().getString(R.string.oe_output_view_no_outputs));
        }

        // Touching outside the dialog cancels it, and the cancel listener then leaves the screen,
        // the same as "No".
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Retrieve the outputs (and output events) from the currently logged in server and display the
     * list.
     *
     * @param allOutputs  <code>true</code> indicates that all outputs should be retrieved,
     *                    <code>false</code> indicates that only outputs associated with the
     *                    currently selected cameras should be retrieved.
     */
    public void loadOutputs(final boolean allOutputs){
        // Holds Command.ResultItem entries. When it is null, the camera-scoped load fetches
        // nothing and ends in the no-outputs dialog.
        final ArrayList selectedCameras = (ArrayList)getIntent().getSerializableExtra("cameras_list");

        // Without a connection nothing is loaded and the list keeps whatever adapter it had.
        if(ConnectionManager.isConnected()) {
            final List<OutputEventRow> outputs = new ArrayList<OutputEventRow>();
            // The adapter wraps the same list that the worker fills, so calling
            // notifyDataSetChanged after the fetch is enough to show the rows.
            final TitledRowAdapter adapter = new TitledRowAdapter(this, R.id.title, outputs);
            outputsListView.setAdapter(adapter);
            outputsListView.setOnItemClickListener(new OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view,  int position, long duration){
                    // Only rows whose view contains clickable_list_row react to a tap, and the
                    // position is checked against the size of the shared list before it is read.
                    if (view.findViewById(R.id.clickable_list_row)!= null && outputs!=null && position< outputs.size()) {
                        final OutputEventRow row = outputs.get(position);
                        if (row != null) {
                            //Output is an Output or Event type
                            final String trigger = row.getTrigger();

                            Logger.info(CanvasFragment2.TAG, "Activate output: " + trigger);

                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The same listener serves both buttons and the
                                    // insufficient-rights dialog, so only the positive button
                                    // acts. OK in the rights dialog is a negative button, so it
                                    // just closes that dialog.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        //Activate Output
                                        new Thread("Send Activate Output command") {
                                            @Override
                                            public void run() {
                                                // Type 2 maps to TriggerOutput and every other type
                                                // to TriggerEvent. The row's trigger is sent as the
                                                // command argument.
                                                int type = row.getType();
                                                String commandType = "TriggerEvent";
                                                if(type == 2){
                                                    commandType = "TriggerOutput";
                                                }

                                                // Runs off the UI thread. Its result is not checked,
                                                // so the toast below is shown after the call returns
                                                // whatever the outcome.
                                                getMainApp().createCommand(commandType, trigger, null);

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DialogUtils.makeToast(OutputsActivity.this, getString(R.string.oe_output_activated, row.getName()), Toast.LENGTH_LONG).show();
                                                    }
                                                });

                                            }
                                        }.start();
                                    }
                                }
                            };

                            // Chooses one of three dialogs: activatable type 2 rows get the output
                            // confirmation, other activatable rows get the event confirmation, and
                            // rows that are not activatable get a notice with only an OK button.
                            Builder builder = (row.isActivatable()) ? (row.getType() == 2)?
                                    new Builder(OutputsActivity.this).setTitle(getString(R.string.dlgOutputActivateTitle))
                                            .setMessage(getString(R.string.dlgOutputActivateMessage, row.getName()))
                                            .setPositiveButton(R.string.dlgOKBtn, listener)
                                            .setNegativeButton(R.string.dlgCancelBtn, listener):
                                    new Builder(OutputsActivity.this).setTitle(getString(R.string.dlgEventActivateTitle))
                                            .setMessage(getString(R.string.dlgEventActivateMessage, row.getName()))
                                            .setPositiveButton(R.string.dlgOKBtn, listener)
                                            .setNegativeButton(R.string.dlgCancelBtn, listener)
                                : new Builder(OutputsActivity.this).setTitle(getString(R.string.msg_insufficient_rights))
                                    .setMessage(getString(R.string.event_not_available))
                                    .setNegativeButton(R.string.dlgOKBtn,listener);
                            builder.show();
                        }
                    }
                }
            });

            // Shown before the worker starts and dismissed in its finally block, so it goes away
            // even when a fetch throws.
            final Dialog loadingDialog = DialogUtils.createLoadingDialog(this, null);
            loadingDialog.show();

            new Thread("Thread for pulling outputs for all cameras in canvas.") {
                @Override
                public void run() {
                    final OutputEventListBuilder builder = new OutputEventListBuilder(OutputsActivity.this);

                    try {
                        // The full load makes one request with a null camera id and adds both
                        // outputs and events. The camera-scoped branch adds outputs only.
                        if (allOutputs) {
                            // get outputs and events from the selected server
                            final HashMap<String, List<List<Command.ListItem>>> map = getMainApp().getOutputsAndEvents(null);
                            builder.addOutputs(outputs, map);
                            builder.addEvents(outputs, map);
                        } else {
                            // A null camera list counts as zero cameras, so the loop is skipped.
                            int selectedCameraSize = (selectedCameras == null) ? 0 : selectedCameras.size();

                            // List of unique cameras for which outputs we have
                            // fetched
                            List<String> allFetchedCameras = new ArrayList<String>();

                            // get outputs for currently selected cameras
                            for (int k = 0; k < selectedCameraSize; k++) {
                                String cameraId = ((Command.ResultItem) selectedCameras.get(k)).getItemId();

                                // Skips null ids and ids already fetched, so each camera is
                                // requested once. For example, selections A, B, A make two
                                // requests.
                                if (!allFetchedCameras.contains(cameraId) && cameraId!=null) {
                                    Logger.debug(CanvasFragment2.TAG, "Fetching outputs for camera " + cameraId + "...");

                                    final HashMap<String, List<List<Command.ListItem>>> map = getMainApp().getOutputsAndEvents(cameraId);

                                    // Add the camera output list to the list of
                                    // selected cameras
                                    builder.addOutputs(outputs, map);

                                    allFetchedCameras.add(cameraId);
                                }
                            }
                        }

                        // After all fetches, decides on the UI thread whether to show the list or
                        // handle the empty result.
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                if(outputs.size()>0){
                                    outputsListView.setVisibility(View.VISIBLE);
                                    adapter.notifyDataSetChanged();
                                }else {
                                    if (allOutputs) {
                                        // An empty full load has nothing more to offer, so the
                                        // screen closes with a toast instead of showing the retry
                                        // dialog again.
                                        DialogUtils.makeToastFromResource(getApplicationContext(), R.string.oe_output_no_outputs, Toast.LENGTH_LONG).show();
                                        finish();
                                    } else {
                                        showNoOutputsDialog();
                                    }
                                }
                            }
                        });
                    } finally {
                        OutputsActivity.this.runOnUiThread(new Runnable(){

                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                            }
                        });
                    }
                }
            }.start();
        }
    }
}
