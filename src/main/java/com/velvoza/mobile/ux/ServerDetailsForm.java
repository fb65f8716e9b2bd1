/*
 * Shows an add-or-edit form for a server entry and saves it into ServerStore. onCreate picks one
 * of two layouts from the id extra, fills the widgets from defaults or from the stored ServerInfo,
 * and decodes its flag bits into switches and into alarmsMode and accessRequests. The
 * notifications dialog edits those two fields plus myAlarmsOnly and allAlarms, which stay in the
 * activity until buildServer packs everything back into flags and push flags. Saving from the menu
 * or from the back dialog runs validateInput and buildServer through clearCurrentActivity, while
 * going back with nothing changed leaves directly.
 */
package com.velvoza.mobile.ux;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerAddress;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;

/**
 * State set up in onCreate is read again by validateInput and buildServer; the address and port
 * views exist only in the add layout and stay null while editing.
 */
public class ServerDetailsForm extends LocalizedActivity
{
    /**
     * Id from the launching intent; 0 (the default when the extra is absent) or less means a new
     * server, and any positive value is looked up in ServerStore.
     */
    private long serverId;
    private EditText serverName;
    /**
     * Set only for a new server and null when editing, which is why validateInput checks it for
     * null and buildServer takes the address from existingServer instead.
     */
    private EditText serverAddress;
    private EditText port;
    private EditText securePort;
    private Switch automaticConnection;
    private Switch secureConnection;
    private EditText userName;
    private EditText password;
    private Switch saveCredentials;
    private Switch autoLogin;
    private Switch pushNotifications;
    private TextView notificationsLabel;
    private TextView notificationsDisabledDescription;
    private Button notificationsSettingsButton;
    private ScrollView scrollView;
    private boolean isNew = false;
    // Error TextViews
    private TextView serverNameErrorMsg;
    private TextView serverAddressErrorMsg;
    private TextView usernameErrorMsg;
    private TextView passwordErrorMsg;
    private TextView serverPortErrorMsg;
    private TextView serverSecurePortErrorMsg;
    // Notifications settings: 0 = alarms off, 1 = all alarms, 2 = my alarms
    private int alarmsMode = 1;
    /**
     * Last radio choice confirmed in the notifications dialog; buildServer reads these two only
     * when alarmsMode is 0, so the chosen scope is kept in bit 8 while alarms are off.
     */
    private boolean myAlarmsOnly = false;
    private boolean allAlarms = false;
    /**
     * Stored record for an edited server, null when adding or when findServer finds no match; read
     * again after the connections screen returns.
     */
    private ServerInfo existingServer = null;
    /**
     * True unless the stored record carries flag 0x20; buildServer writes it back into the push
     * flags.
     */
    private boolean accessRequests = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Example: an intent without the extra yields 0, so isNew is true and the add layout is
        // used.
        serverId = getIntent().getLongExtra("android.intent.extra.UID", 0);
        isNew = (serverId <= 0);

        if (!isNew)
        {
            setContentView(R.layout.server_edit_form);
        }
        else
        {
            setContentView(R.layout.server_details_form);
        }

        Toolbar toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_white);

        if (isNew)
        {
            getSupportActionBar().setTitle(R.string.server_details_add_server_button);
        }
        else
        {
            getSupportActionBar().setTitle(R.string.servers_edit);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // These views exist in both layouts; the address, port and connections views differ and
        // are looked up below by mode.
        this.serverName = findViewById(R.id.editServerName);
        this.secureConnection = findViewById(R.id.chkbox_secure_connection);
        this.userName = findViewById(R.id.editUserName);
        this.password = findViewById(R.id.editPassword);
        this.saveCredentials = findViewById(R.id.chkbox_save_credentials);
        this.autoLogin = findViewById(R.id.chkbox_auto_login);
        this.pushNotifications = findViewById(R.id.chkbox_push_notifications);
        this.notificationsDisabledDescription = findViewById(R.id.lblNotificationsDisabledDescription);
        this.notificationsSettingsButton = findViewById(R.id.btn_notifications_settings);
        this.notificationsLabel = findViewById(R.id.lblNotifications);
        this.scrollView = findViewById(R.id.scrollViewEditServer);
        this.serverNameErrorMsg = findViewById(R.id.ServerNameErrorMsg);
        this.serverAddressErrorMsg = findViewById(R.id.ServerAddressErrorMsg);
        this.usernameErrorMsg = findViewById(R.id.UsernameErrorMsg);
        this.passwordErrorMsg = findViewById(R.id.PasswordErrorMsg);

        this.automaticConnection = findViewById(R.id.chkbox_automatic_connection);

        // Only made visible here; when oemEnabled is set the switch keeps the visibility the
        // layout gives it, yet buildServer still reads its checked state.
        if (!MainApplication.oemEnabled)
        {
            this.automaticConnection.setVisibility(View.VISIBLE);
        }

        if (isNew)
        {
            this.serverAddress = findViewById(R.id.editServerAddress);
            this.port = findViewById(R.id.editPort);
            this.securePort = findViewById(R.id.editSecurePort);

            this.serverPortErrorMsg = findViewById(R.id.serverPortErrorMsg);
            this.serverSecurePortErrorMsg = findViewById(R.id.serverSecurePortErrorMsg);
        }
        else
        {
            // The connections screen is started with request code 1, which onActivityResult uses
            // to reload the stored server that screen may have changed.
            final Button serverConnections = findViewById(R.id.btn_server_connections);
            serverConnections.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent serverConnectionsIntent = new Intent(ServerDetailsForm.this, ServerConnectionsActivity.class).setAction("android.intent.action.VIEW");
                    serverConnectionsIntent.putExtra("ServerListId", serverId);
                    startActivityForResult(serverConnectionsIntent, 1);
                }
            });
        }

        ServerStore serverStore = new ServerStore(ServerDetailsForm.this);
        if (isNew)
        {
            // Default ports; onBackPressed treats a new form still holding them with an empty name
            // and empty credentials as untouched.
            this.port.setText("8081");
            this.securePort.setText("8082");

            // The listeners are attached only further down, so setChecked here does not fire them
            // and the dependent widgets are updated by hand.
            this.saveCredentials.setChecked(true);
            setCredentialsEnabled(true);
            // Auto login starts on only when other servers are already stored.
            if (serverStore.hasServers())
            {
                this.autoLogin.setChecked(true);
            }

            this.pushNotifications.setEnabled(saveCredentials.isChecked());
            this.pushNotifications.setChecked(true);

            // Passes true to match the save-credentials switch checked just above.
            updateNotificationsVisibility(true);

            this.automaticConnection.setChecked(true);
        }
        else
        {
            // If no record matches, the edit form stays empty and existingServer stays null.
            this.existingServer = serverStore.findServer(serverId);
            if (this.existingServer != null)
            {
                this.serverName.setText(existingServer.getName());

                // Flag bits: 0x40 automatic connection, 0x10 secure connection, 2 auto login, 1 saved credentials
                final int flags = this.existingServer.getFlags();
                this.automaticConnection.setChecked((flags & 0x40) != 0);

                this.secureConnection.setChecked((flags & 0x10) != 0);
                this.autoLogin.setChecked((flags & 2) != 0);
                // Username and password are filled in only when the stored record says they were
                // saved.
                final boolean saveCredentials = (flags & 1) != 0;
                if (saveCredentials)
                {
                    this.userName.setText(this.existingServer.getUsername());
                    this.password.setText(this.existingServer.getPassword());
                }

                this.saveCredentials.setChecked(saveCredentials);
                setCredentialsEnabled(saveCredentials);

                this.pushNotifications.setChecked(this.existingServer.isPushEnabled());

                updateNotificationsVisibility(this.saveCredentials.isChecked());

                // Push flag bits: 4 alarms off, 8 my alarms only, 0x20 access requests off
                if (!this.existingServer.hasFlag(4))
                {
                    // Example: without 4 and with 8 the mode is 2 (my alarms), without both it is
                    // 1 (all alarms), and with 4 it is 0 whatever bit 8 says.
                    this.alarmsMode = !this.existingServer.hasFlag(8) ? 1 : 2;
                }
                else
                {
                    this.alarmsMode = 0;
                }

                this.accessRequests = !this.existingServer.hasFlag(32);
            }
        }
        // The store is closed once loading ends; clearCurrentActivity and onActivityResult open
        // their own.
        serverStore.close();

        this.notificationsSettingsButton.setOnClickListener(new NotificationsSettingsListener());
        // Toggling save credentials enables the credential fields and the push switch together,
        // and shows the disabled description when off.
        this.saveCredentials.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                setCredentialsEnabled(isChecked);
                updateNotificationsVisibility(isChecked);
            }
        });

        // The settings button's enabled state follows the push switch; its visibility is handled
        // by updateNotificationsVisibility.
        this.pushNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked)
            {
                notificationsSettingsButton.setEnabled(isChecked);
            }
        });

        // Opens the notifications dialog once when the application holds a server id, then clears
        // it so it does not reopen. This runs after the click listener is attached, so
        // performClick reaches the dialog.
        if (((MainApplication)getApplication()).getPendingSettingsServerId() != null)
        {
            notificationsSettingsButton.performClick();
            ((MainApplication)getApplication()).setPendingSettingsServerId(null);
        }

        ((MainApplication) getApplication()).disableAutofill(getWindow());
    }

    /**
     * Only enables or disables the fields and keeps their text, though buildServer stores empty
     * credentials when saving is off.
     */
    protected void setCredentialsEnabled(boolean enabled)
    {
      this.userName.setEnabled(enabled);
      this.password.setEnabled(enabled);
    }

    /**
     * When MainApplication.isOemPushDisabled reports true, all four notification views are hidden
     * with INVISIBLE, which keeps their layout space, and nothing else changes. Otherwise the push
     * switch follows the credentials state, and the settings button is shown only with credentials
     * and enabled only while push is checked.
     */
    private void updateNotificationsVisibility(boolean credentialsEnabled)
    {
        if (MainApplication.isOemPushDisabled(this))
        {
            this.pushNotifications.setVisibility(View.INVISIBLE);
            this.notificationsDisabledDescription.setVisibility(View.INVISIBLE);
            this.notificationsSettingsButton.setVisibility(View.INVISIBLE);
            this.notificationsLabel.setVisibility(View.INVISIBLE);

            return;
        }

        this.pushNotifications.setEnabled(credentialsEnabled);
        if (credentialsEnabled)
        {
            this.notificationsDisabledDescription.setVisibility(View.INVISIBLE);
            this.notificationsSettingsButton.setVisibility(View.VISIBLE);
            this.notificationsSettingsButton.setEnabled(pushNotifications.isChecked());
        }
        else
        {
            this.notificationsDisabledDescription.setVisibility(View.VISIBLE);
            this.notificationsSettingsButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.addserver_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.item_milestone:
                ((MainApplication) getApplication()).openHelp();
                break;
            // Save uses the same path as the back dialog's Yes; on failure the form stays open
            // with its errors shown.
            case R.id.item_save_server_edit:
                setResult(RESULT_OK);
                clearCurrentActivity();
                break;
            // The toolbar close icon goes through onBackPressed so unsaved changes are still
            // caught.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return true;
    }

    /**
     * Saves the form and finishes with RESULT_OK, returning true; returns false and stays open
     * when validation fails. validateInput always runs, so each field's error view is refreshed,
     * and ServerInfo.isValid is checked only when it passes.
     */
    private boolean clearCurrentActivity()
    {
        final ServerInfo server = buildServer();
        if (validateInput() && server.isValid())
        {
            ServerStore ss = new ServerStore(this);
            // Other default marks are cleared before this server is written; the toast appears
            // only when this server was not already the default.
            if (server.isDefault())
            {
                ss.clearDefaultServer();
                if (this.existingServer == null || !this.existingServer.isDefault())
                {
                    final String toastMessage = getResources().getString(R.string.msg_server_set_default, server.getName());
                    DialogUtils.makeToast(this, toastMessage, Toast.LENGTH_SHORT).show();
                }
            }
            if (isNew)
            {
                ss.addServer(server);
            }
            else
            {
                ss.updateServer(server);
            }
            // Only a stored server whose push was on and is now off is unregistered; the call runs
            // on its own thread, with the registration id read from preferences and the device id
            // captured before the thread starts.
            if (this.existingServer != null && this.existingServer.isPushEnabled() && !server.isPushEnabled())
            {
                final String deviceId = server.getDeviceId();

                new Thread("Unregister device from cloud")
                {
                    @Override
                    public void run()
                    {
                        ((MainApplication) getApplication()).registerPushDevice(getApplication().getSharedPreferences("XProtectMobile_Preferences", 0).getString("PushNotifications_RegistrationId", null), deviceId, false);
                    }
                }.start();
            }

            ss.close();
            setResult(RESULT_OK);
            finish();
            return true;
        }
        // On failure the keyboard is hidden so the error toast and the red fields can be seen.
        View cf = getCurrentFocus();
        if (cf != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(cf.getWindowToken(), 0);
        }
        DialogUtils.makeToastFromResource(this, R.string.msg_invalid_server_data, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Checks each required field in turn without stopping at the first failure, so each bad field
     * is marked red with its message and each good one is reset. Credentials are checked only
     * while saving them is on, and ports only for a new server.
     */
    private boolean validateInput()
    {
        boolean valid = true;

        // Validate Server name
        if (this.serverName.getText().toString().length() == 0)
        {
            this.serverName.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
            this.serverNameErrorMsg.setVisibility(View.VISIBLE);
            valid = false;
        }
        else
        {
            this.serverName.setBackgroundResource(R.drawable.milestone_edit_text_selector);
            this.serverNameErrorMsg.setVisibility(View.GONE);
        }

        // Validate Server address
        if (this.serverAddress != null)
        {
            if (this.serverAddress.getText().toString().length() == 0)
            {
                this.serverAddress.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
                this.serverAddressErrorMsg.setVisibility(View.VISIBLE);
                valid = false;
            }
            else
            {
                this.serverAddress.setBackgroundResource(R.drawable.milestone_edit_text_selector);
                this.serverAddressErrorMsg.setVisibility(View.GONE);
            }
        }

        if (this.saveCredentials.isChecked())
        {
            //Checks only when Save credentials is ON
            // Validate user name
            if (this.userName.getText().toString().length() == 0)
            {
                this.userName.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
                this.usernameErrorMsg.setVisibility(View.VISIBLE);
                valid = false;
            }
            else
            {
                this.userName.setBackgroundResource(R.drawable.milestone_edit_text_selector);
                this.usernameErrorMsg.setVisibility(View.GONE);
            }

            // Validate password
            if (this.password.getText().toString().length() == 0)
            {
                this.password.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
                this.passwordErrorMsg.setVisibility(View.VISIBLE);
                valid = false;
            }
            else
            {
                this.password.setBackgroundResource(R.drawable.milestone_edit_text_selector);
                this.passwordErrorMsg.setVisibility(View.GONE);
            }
        }

        // Validate port
        if (this.isNew)
        {
            // The ports fail only when both are empty. Example: an empty port with secure port
            // 8082 passes; both empty marks both fields.
            if (this.port.getText().toString().equals("") && this.securePort.getText().toString().equals(""))
            {
                this.port.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
                this.serverPortErrorMsg.setVisibility(View.VISIBLE);
                // Validate secure port
                this.securePort.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red);
                this.serverSecurePortErrorMsg.setVisibility(View.VISIBLE);
                valid = false;
            }
            else
            {
                this.port.setBackgroundResource(R.drawable.milestone_edit_text_selector);
                this.serverPortErrorMsg.setVisibility(View.GONE);
                // Validate secure port
                this.securePort.setBackgroundResource(R.drawable.milestone_edit_text_selector);
                this.serverSecurePortErrorMsg.setVisibility(View.GONE);
            }
        }

        return valid;
    }

    /**
     * Packs the form into a new ServerInfo. For an edited server the address and every stored
     * value except name, credentials, flags and push flags come from existingServer; for a new one
     * the address is built from the text fields.
     */
    private ServerInfo buildServer()
    {
        final String name = this.serverName.getText().toString().trim();

        String username = "";
        String password = "";
        boolean isSelected = this.automaticConnection.isChecked();
        // Bit 4 is set on every build whatever the switches say. Example: automatic connection on,
        // secure off, save credentials and auto login on gives 0x40 | 4 | 1 | 2 = 0x47.
        int flags = (isSelected ? 0x40 : 0 ) | 4;

        flags |= (this.secureConnection.isChecked() ? 0x10 : 0);

        if (this.saveCredentials.isChecked())
        {
            flags |= 1;
            username = this.userName.getText().toString().trim();
            password = this.password.getText().toString().trim();
        }

        // Push flags start at 0 when push is on and at 3 when it is off; bits 4, 8 and 0x20 are
        // then set or cleared on top.
        int pushFlags = this.pushNotifications.isChecked() ? 0 : 3;

        // With alarms off, the last confirmed radio choice decides bit 8, and with neither choice
        // confirmed bit 8 stays clear. Example: push off, alarms off and my alarms chosen gives 3
        // | 4 | 8 = 15; push on, mode 2 and access requests on gives 8.
        if (this.alarmsMode == 0)
        {
            pushFlags |= 4;

            if (this.allAlarms)
            {
                pushFlags &= ~8;
            }
            else if (this.myAlarmsOnly)
            {
                pushFlags |= 8;
            }

        }
        else
        {
            pushFlags &= ~4;

            if (this.alarmsMode == 1)
            {
                pushFlags &= ~8;
            }
            else if (this.alarmsMode == 2)
            {
                pushFlags |= 8;
            }
        }

        if (this.accessRequests)
        {
            pushFlags &= ~0x20;
        }
        else
        {
            pushFlags |= 0x20;
        }

        if (this.autoLogin.isChecked())
        {
            flags |= 2;
        }

        if (this.existingServer != null)
        {
            return new ServerInfo(this.serverId, name, this.existingServer.getAddress(), username, password, flags, this.existingServer.getPushToken(), this.existingServer.getDeviceId(), this.existingServer.getExtraData(), this.existingServer.getLabel(), this.existingServer.getSecret(), pushFlags, this.existingServer.getCloudId());
        }
        // A port that is empty or not a number stays -1; the exception is only printed.
        final String address = this.serverAddress.getText().toString().trim();
        int serverPort = -1;
        int secureServerPort = -1;
        try
        {
            final String serverPortString = this.port.getText().toString().trim();
            if (serverPortString.length() > 0)
            {
                serverPort = Integer.parseInt(serverPortString);
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }
        try
        {

            final String secureServerPortString = this.securePort.getText().toString().trim();
            if (secureServerPortString.length() > 0)
            {
                secureServerPort = Integer.parseInt(secureServerPortString);
            }
        }
        catch (NumberFormatException e)
        {
            e.printStackTrace();
        }

        final ServerInfo server = new ServerInfo(this.serverId, name, "", username, password, flags, "", "", null, "", "", pushFlags, "");
        // The address is attached only when at least one port parsed; with both at -1 the server
        // keeps the empty address given to the constructor. Example: port "8081" and an empty
        // secure port give ServerAddress(address, 8081, -1).
        if ((serverPort != -1) || (secureServerPort != -1))
        {
            server.setServerAddress(new ServerAddress(address, serverPort, secureServerPort));
        }

        return server;
    }

    /**
     * Leaves at once when the form equals the stored server, or, for a new one, when name and
     * credentials are empty and getUrl equals one of the two strings holding the default ports;
     * otherwise asks whether to save.
     */
    @Override
    public void onBackPressed()
    {
        final ServerInfo current = buildServer();
        boolean discard = false;

        if (this.existingServer != null)
        {
            discard = current.equals(this.existingServer);
        }
        else
        {
            discard = current.getName().isEmpty() && (current.getUrl().equals("http://:8081/") || current.getUrl().equals("https://:8082/")) && current.getUsername().isEmpty() && current.getPassword().isEmpty();
        }

        if (discard)
        {
            super.onBackPressed();
        }
        else
        {
            // Yes saves and leaves only if the save succeeds, keeping the form open on failure; No
            // leaves without saving. The super call skips this override so the question is not
            // asked again.
            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if ((which == DialogInterface.BUTTON_POSITIVE) && (!clearCurrentActivity()))
                    {
                        return;
                    }
                    ServerDetailsForm.super.onBackPressed();
                }
            };

            final AlertDialog.Builder builder = DialogUtils.createAlertBuilder(this, -1);
            builder.setMessage(R.string.dlgSaveChangesMessage).setPositiveButton(R.string.dlgYesBtn, dialogClickListener).setNegativeButton(R.string.dlgNoBtn, dialogClickListener);
            builder.show();
        }
    }

    /**
     * Only request code 1, from the connections screen, is handled; resultCode and data are
     * ignored and the record is read again so buildServer and the back check use its current
     * address and values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1)
        {
            ServerStore serverStore = new ServerStore(this);
            this.existingServer = serverStore.findServer(this.serverId);
            serverStore.close();
        }
    }

    /**
     * Sets the label of the radio button with the given id, doing nothing when the parent or the
     * button is missing.
     */
    private void setRadioText(View parent, String text, int id)
    {
        if (parent != null)
        {
            RadioButton radioButton = parent.findViewById(id);
            if (radioButton != null)
            {
                radioButton.setText(text);
            }
        }
    }

    /**
     * Builds and shows the notifications dialog from alarmsMode, myAlarmsOnly, allAlarms and
     * accessRequests; only Done writes the dialog state back into those fields, Cancel leaves them
     * as they were, and nothing reaches the store here.
     */
    private class NotificationsSettingsListener implements View.OnClickListener
    {
        public void onClick(View v)
        {
            final String[] strings = ServerDetailsForm.this.getResources().getStringArray(R.array.my_alarms_selector);

            final View notificationsDialog = LayoutInflater.from(ServerDetailsForm.this).inflate(R.layout.notifications_settings_dialog, null);
            // The first two strings label the my-alarms and all-alarms buttons; with fewer strings
            // the layout's own labels stay.
            if ((strings != null) && (strings.length >= 2))
            {
                ServerDetailsForm.this.setRadioText(notificationsDialog, strings[0], R.id.radioAlarmsMy);
                ServerDetailsForm.this.setRadioText(notificationsDialog, strings[1], R.id.radioAlarmsAll);
            }

            final Switch alarmsSwitch = notificationsDialog.findViewById(R.id.switchAlarms);

            final RadioGroup alarmsGroup = notificationsDialog.findViewById(R.id.radioAlarmsGroup);

            final Switch accessSwitch = notificationsDialog.findViewById(R.id.switchAccessRequests);
            if (alarmsSwitch != null)
            {
                // With alarms off the radios are disabled but one is still checked, so turning the
                // switch on shows a choice: the one confirmed earlier on this form, or else bit 8
                // of the stored server.
                if (ServerDetailsForm.this.alarmsMode == 0)
                {
                    alarmsSwitch.setChecked(false);
                    for (int i = 0; i < alarmsGroup.getChildCount(); i++)
                    {
                        alarmsGroup.getChildAt(i).setEnabled(false);
                    }

                    if ((!ServerDetailsForm.this.myAlarmsOnly) && (!ServerDetailsForm.this.allAlarms))
                    {
                        if (ServerDetailsForm.this.existingServer.hasFlag(8))
                        {
                            ((RadioButton) alarmsGroup.findViewById(R.id.radioAlarmsMy)).setChecked(true);
                        }
                        else
                        {
                            ((RadioButton) alarmsGroup.findViewById(R.id.radioAlarmsAll)).setChecked(true);
                        }
                    }
                    else if (ServerDetailsForm.this.myAlarmsOnly)
                    {
                        ((RadioButton) alarmsGroup.findViewById(R.id.radioAlarmsMy)).setChecked(true);
                    }
                    else
                    {
                        ((RadioButton) alarmsGroup.findViewById(R.id.radioAlarmsAll)).setChecked(true);
                    }
                }
                else
                {
                    // The group's first child is checked for mode 1 and its second for mode 2, so
                    // the child order must match those modes.
                    alarmsSwitch.setChecked(true);

                    ((RadioButton) alarmsGroup.getChildAt(ServerDetailsForm.this.alarmsMode - 1)).setChecked(true);
                }

                // Attached after the initial setChecked so it reacts only to the user; the radios
                // are enabled while the switch is on.
                alarmsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked)
                    {
                        for (int i = 0; i < alarmsGroup.getChildCount(); i++)
                        {
                            alarmsGroup.getChildAt(i).setEnabled(checked);
                        }
                    }
                });
            }

            if (accessSwitch != null)
            {
                accessSwitch.setChecked(ServerDetailsForm.this.accessRequests);
            }

            final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The radio choice goes into myAlarmsOnly and allAlarms even when the alarms
                    // switch is off, so buildServer can keep the scope in bit 8 while alarmsMode
                    // is 0.
                    if (which == DialogInterface.BUTTON_POSITIVE)
                    {
                        if (((RadioButton) alarmsGroup.findViewById(R.id.radioAlarmsMy)).isChecked())
                        {
                            ServerDetailsForm.this.allAlarms = false;
                            ServerDetailsForm.this.myAlarmsOnly = true;
                        }
                        if (((RadioButton) alarmsGroup.findViewById(R.id.radioAlarmsAll)).isChecked())
                        {
                            ServerDetailsForm.this.allAlarms = true;
                            ServerDetailsForm.this.myAlarmsOnly = false;
                        }

                        if (alarmsSwitch.isChecked())
                        {
                            if (alarmsGroup != null)
                            {
                                // If no radio is checked, or the id matches neither case,
                                // alarmsMode keeps its previous value.
                                int checkedId = alarmsGroup.getCheckedRadioButtonId();

                                switch (checkedId)
                                {
                                    case R.id.radioAlarmsAll:
                                        ServerDetailsForm.this.alarmsMode = 1;
                                        break;
                                    case R.id.radioAlarmsMy:
                                        ServerDetailsForm.this.alarmsMode = 2;
                                        break;
                                }
                            }
                        }
                        else
                        {
                            ServerDetailsForm.this.alarmsMode = 0;
                        }

                        ServerDetailsForm.this.accessRequests = accessSwitch.isChecked();
                    }
                }
            };

            AlertDialog.Builder builder = DialogUtils.createAlertBuilderWithView(ServerDetailsForm.this, -1, notificationsDialog);

            builder.setTitle(R.string.btn_notifications_settings).setPositiveButton(R.string.filters_dialog_done, dialogClickListener).setNegativeButton(R.string.filters_dialog_cancel, dialogClickListener).show();
        }
    }
}
