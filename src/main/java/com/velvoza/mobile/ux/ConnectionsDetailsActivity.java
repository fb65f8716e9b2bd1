/*
 * Shows a form with a server address, a port and a secure port, used to view, add or edit one
 * address of a stored server. The launching intent supplies the current values, the server id, the
 * request type and the address position. Request type 1 makes the fields read-only and hides save.
 * Saving checks the address and ports and marks invalid fields red. On success it writes the
 * address into the stored server and returns RESULT_OK; the up button returns RESULT_CANCELED.
 */
package com.velvoza.mobile.ux;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerAddress;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;

public class ConnectionsDetailsActivity extends LocalizedActivity {

    private static final String TAG = ConnectionsDetailsActivity.class.getCanonicalName();

    private EditText addressField = null;
    private EditText portField = null;
    private EditText securePortField = null;
    private TextView addressErrorView = null;
    private TextView portErrorView = null;
    private TextView securePortErrorView = null;
    private TextView captionView = null;

    /**
     * 1 views, which is the default; 2 edits the address at position; 3 adds a new one.
     */
    private int requestType;
    /**
     * Index of the address being edited; -1 when not given.
     */
    private int position;
    /**
     * Id of the server in ServerStore; 0 when not given.
     */
    private long serverListId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_details_form);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.view_address_title);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_white);

        addressField = (EditText) findViewById(R.id.server_address);
        portField = (EditText) findViewById(R.id.server_port);
        securePortField = (EditText) findViewById(R.id.server_secure_port);
        addressErrorView = (TextView) findViewById(R.id.ServerAddressErrorMsg);
        portErrorView = (TextView) findViewById(R.id.ServerPortErrorMsg);
        securePortErrorView = (TextView) findViewById(R.id.ServerSecurePortErrorMsg);
        captionView = (TextView) findViewById(R.id.connection_capt);

        Intent intent = getIntent();
        String existentAddress = intent.getStringExtra("EXTRA_HOST");
        String existentPort = intent.getStringExtra("EXTRA_PORT");
        String existentSecurePort = intent.getStringExtra("EXTRA_SECURE_PORT");

        // A port of -1 means not set and leaves the field empty.
        if (existentPort != null && existentPort.equals("-1")) {
            existentPort = null;
        }

        if (existentSecurePort != null && existentSecurePort.equals("-1")) {
            existentSecurePort = null;
        }

        serverListId = intent.getLongExtra("ServerListId", 0);
        requestType = intent.getIntExtra("REQUEST", 1);
        position = intent.getIntExtra("POSITION", -1);

        // A non-empty address means editing, otherwise adding. The last title set wins, so view
        // mode below overrides both.
        if (existentAddress != null && !existentAddress.equals("")) {
            addressField.setText(existentAddress);
            getSupportActionBar().setTitle(R.string.title_edit_address);
            captionView.setText(R.string.edit_address_description);
        } else {
            getSupportActionBar().setTitle(R.string.title_add_address);
        }

        // Request type 1 only views the address.
        if (requestType == 1) {
            getSupportActionBar().setTitle(R.string.servers_address_details);
            captionView.setText(R.string.view_address_description);

            addressField.setEnabled(false);
            portField.setEnabled(false);
            securePortField.setEnabled(false);
        }

        if (existentPort != null && !existentPort.equals("")) {
            portField.setText(existentPort);
        }

        if (existentSecurePort != null && !existentSecurePort.equals("")) {
            securePortField.setText(existentSecurePort);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.addserver_menu, menu);
        MenuItem saveItem = menu.findItem(R.id.item_save_server_edit);
        // View mode offers no save.
        if (null != saveItem && requestType == 1) {
            saveItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.item_save_server_edit:
                saveServerAddress();
                break;
            case R.id.item_milestone:
                ((MainApplication) getApplication()).openHelp();
                break;
            case android.R.id.home:
                // Leaving through the up button discards changes.
                setResult(RESULT_CANCELED);
                finish();
                break;
            default:
                break;
        }
        // Every item counts as handled, including unknown ones.
        return true;
    }

    private void saveServerAddress() {

        // Surrounding spaces are trimmed, so an address of only spaces is rejected.
        String address = addressField.getText().toString().trim();
        int informationOk = 1;
        if (address.length() == 0) {
            addressField.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
            addressErrorView.setVisibility(View.VISIBLE);
            informationOk = 0;
        } else {
            addressField.setBackgroundResource(R.drawable.milestone_edit_text_selector);
            addressErrorView.setVisibility(View.GONE);
        }

        int parsedPort = -1;
        try {
            // Empty, non-numeric and out-of-int-range text all throw NumberFormatException and
            // leave -1.
            parsedPort = Integer.valueOf(portField.getText().toString());
        } catch (NumberFormatException e) {
            // Ignore, parsedPort is already set to -1.
        }

        int parsedSecurePort = -1;
        try {
            parsedSecurePort = Integer.valueOf(securePortField.getText().toString());
        } catch (NumberFormatException e) {
            // Ignore, parsedSecurePort is already set to -1.
        }


        // Valid ports are 1 to 65535.
        boolean isValidPort = parsedPort > 0 && parsedPort <= 65535;
        boolean isValidSecurePort = parsedSecurePort > 0 && parsedSecurePort <= 65535;

        // Only one of the two ports has to be valid. For example, port 80 with an empty secure
        // port passes and is saved as 80 and -1. When both fail, both fields turn red; when at
        // least one passes, both error marks are cleared.
        if (!isValidPort && !isValidSecurePort) {

            if (!isValidPort) {
                portField.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
                portErrorView.setVisibility(View.VISIBLE);
                informationOk = 0;
            }

            if (!isValidSecurePort) {
                securePortField.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
                securePortErrorView.setVisibility(View.VISIBLE);
                informationOk = 0;
            }

        } else {

            portField.setBackgroundResource(R.drawable.milestone_edit_text_selector);
            securePortField.setBackgroundResource(R.drawable.milestone_edit_text_selector);
            portErrorView.setVisibility(View.GONE);
            securePortErrorView.setVisibility(View.GONE);

        }

        // Every check runs before this return, so all bad fields are marked at once.
        if (informationOk == 0) {
            return;
        }

        // The server is loaded by id and written back whole.
        ServerStore accountStore = new ServerStore(this);
        ServerInfo serverInfo = accountStore.findServer(this.serverListId);
        ServerAddress serverAddress = new ServerAddress(address, parsedPort, parsedSecurePort);

        // Request type 3 adds a new address, 2 edits the one at the given position.
        if (requestType == 3) {
            serverInfo.addAddress(serverAddress);
        } else if (requestType == 2) {
            serverInfo.setAddress(position, serverAddress);
        }

        // Other request types write the server back unchanged. The store is closed before the
        // activity finishes.
        accountStore.updateServer(serverInfo);
        accountStore.close();
        setResult(RESULT_OK);
        finish();
    }

}
