/*
 * Collects a server name, address, port and protocol from a form, checks that the three text
 * fields are filled, and then either stores the server directly or tests the connection on a
 * background thread before handing off to LoginActivity. The protocol selector decides which of
 * two remembered port strings the port field edits and which one is shown in it. Both strings feed
 * buildConnection, and buildServerInfo turns that connection plus the form state into a
 * ServerInfo. onCreate must set up the views before taking the first ServerInfo snapshot, which
 * the back handler compares against to decide whether to ask before discarding.
 */
package com.velvoza.mobile.ux.activities

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.velvoza.mobile.R
import com.velvoza.mobile.ServerInfo
import com.velvoza.mobile.ux.LocalizedActivity
import com.velvoza.mobile.ux.LoginActivity
import g8.ServerConnection
import g8.ServerRegistrar
import l9.ConnectionResult
import u9.ActionBarHelper
import w9.ProtocolAdapter
import x8.ActivityServerBinding
import z8.OpenIdConfiguration
import z9.ButtonLabelFactory

/**
 * Activity to add a server manually by entering its address, port, and name.
 *
 * Validates the input before testing the connection and proceeding to login,
 * or saves the server directly.
 */
class AddServerManuallyActivity :
    LocalizedActivity(),
    AdapterView.OnItemClickListener {

    /**
     * Null until setupProtocolSelector runs; while null, isSecureProtocol returns false.
     */
    private var protocolAdapter: ProtocolAdapter? = null
    private lateinit var binding: ActivityServerBinding
    /**
     * Port text last typed while the plain protocol was selected. fillDefaultPort restores it when
     * the user switches back, so each protocol keeps its own port.
     */
    private var httpPort: String = "8081"
    private var securePort: String = "8082"
    /**
     * Snapshot taken at the end of onCreate; the back callback compares it by equality with a
     * freshly built ServerInfo to detect edits.
     */
    private lateinit var currentServer: ServerInfo

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity starts; it receives LoginActivity's outcome.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onAddServerResult(it)
        }

    private val nameWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        // Setting the text re-enters this method with the new content, so the space check repeats
        // on the replaced text.
        override fun afterTextChanged(s: Editable?) {
            s?.let {
                if (hasSpaces(it)) binding.editServerName.setText(ab.e_2.d0(it))
            }
            // Clears the required-field error as soon as non-blank text appears, so an error from
            // validateInput does not linger while typing.
            if (!binding.editServerName.text?.trim().isNullOrEmpty()) {
                binding.editServerNameLayout.clearError()
            }
        }
    }

    private val addressWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            s?.let {
                if (hasSpaces(it)) binding.editServerAddress.setText(ab.e_2.d0(it))
            }
            if (!binding.editServerAddress.text?.trim().isNullOrEmpty()) {
                binding.editServerAddressLayout.clearError()
            }
        }
    }

    private val portWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            s?.let {
                // Routes the typed value to the slot of the selected protocol. For example, typing
                // 9443 with the secure entry selected leaves httpPort at 8081.
                if (isSecureProtocol()) securePort = it.toString()
                else httpPort = it.toString()
            }
            if (!binding.editServerPort.text?.trim().isNullOrEmpty()) {
                binding.editServerPortLayout.clearError()
            }
        }
    }

    /**
     * Falls back to 8081 when the stored string is not an integer, for example when it is empty or
     * "80a".
     */
    private fun getHttpPort(): Int = try {
        httpPort.toInt()
    } catch (e: NumberFormatException) {
        e.printStackTrace()
        "8081".toInt()
    }

    /**
     * Same fallback as getHttpPort, here with 8082.
     */
    private fun getSecurePort(): Int = try {
        securePort.toInt()
    } catch (e: NumberFormatException) {
        e.printStackTrace()
        "8082".toInt()
    }

    private fun hideProgress() {
        with(binding) {
            progressOverlay.visibility = View.GONE
            continueButton.hideProgress()
        }
    }

    // Position 0 of the protocol selector is the secure protocol
    private fun isSecureProtocol() = protocolAdapter?.selectedPosition == 0

    /**
     * Only RESULT_OK is passed on; a cancelled login leaves this form open with its input intact.
     */
    private fun onAddServerResult(result: ActivityResult?) {
        if (result?.resultCode == RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * Passes the tested server's details so that openLogin can decide whether to add the
     * external-user extras.
     */
    private fun proceedToLogin(mobileService: ServerConnection, result: ConnectionResult) =
        openLogin(
            mobileService, result.isSupportExternalUsers, result.minVersion, result.federationUrl
        )

    /**
     * Stores the server without any connection test, unlike the continue button.
     */
    private fun saveAndFinish() {
        if (validateInput()) {
            getApp().getConnectionManager().reset()

            val connection = buildConnection()
            val server = buildServerInfo(connection)
            val registrar = ServerRegistrar(this)
            // When the built server reports isDefault, any existing default is cleared before
            // saving, and a toast tells the user.
            if (server.isDefault) {
                registrar.clearDefaultServer()
                ActionBarHelper.makeToast(
                    this, getString(
                        R.string.msg_server_set_default, server.name
                    ), Toast.LENGTH_SHORT
                ).show()
            }
            registrar.saveServer(server)
            // saveServer only queues the entry; commit follows it before the screen closes.
            registrar.commit()

            setResult(RESULT_OK)
            finish()
        }
    }

    private fun TextInputLayout.clearError() {
        // Checks first so that a layout with no error is left untouched.
        if (error != null) error = null
    }

    private fun fillDefaultPort(secure: Boolean) = with(binding) {
        // This setText also runs portWatcher, which writes the same value back into the slot of
        // whichever protocol is selected at that moment.
        editServerPort.setText(if (secure) securePort else httpPort)
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbarInclude.toolbar)
        supportActionBar?.let { actionBar ->
            with(actionBar) {
                w(true)
                A(R.drawable.close_white)
                E(getString(R.string.add_server_screen_title))
            }
        }
    }

    private fun setupButtons() = with(binding) {
        // The arrow icon is mirrored in right-to-left layouts.
        val isRtl = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        continueButton.setIcon(if (isRtl) R.drawable.ic_arrow_btn_next_rtl else R.drawable.ic_arrow_btn_next)
        continueButton.setText(getString(R.string.btn_continue_login))
        continueButton.setOnClickListener {
            ActionBarHelper.hideKeyboard(this@AddServerManuallyActivity)
            startConnectionTest()
        }
        saveButton.setOnClickListener { saveAndFinish() }
    }

    private fun setupProtocolSelector() = with(binding) {
        val items = resources.getStringArray(R.array.protocol_selector)
        // The second protocol entry has no icon.
        val icons = arrayOf(
            R.drawable.ic_secure,
            null
        )
        protocolAdapter = ProtocolAdapter(this@AddServerManuallyActivity, items, icons).apply {
            // Position 0 is selected at start, which matches the secure port filled in by
            // initFields.
            selectedPosition = 0
        }
        with(protocolLayout.editText as MaterialAutoCompleteTextView) {
            setDropDownBackgroundResource(R.drawable.drop_down_popup_background)
            dropDownVerticalOffset = 0
            onItemClickListener = this@AddServerManuallyActivity
            setAdapter(protocolAdapter)
            // Passing false skips filtering, so the dropdown still lists every entry after the
            // text is set.
            setText(items.first(), false)
        }
    }

    private fun initFields() = with(binding) {
        // Default texts are set before the watchers are attached, so they trigger neither the
        // space check nor the port copying.
        fillDefaultPort(true)
        editServerName.setText(getString(R.string.edit_server_name_default_text))

        editServerName.addTextChangedListener(nameWatcher)
        editServerAddress.addTextChangedListener(addressWatcher)
        editServerPort.addTextChangedListener(portWatcher)
    }

    private fun showError(textInputLayout: TextInputLayout, message: String) {
        textInputLayout.error = message
    }

    private fun showProgress() = with(binding) {
        progressOverlay.visibility = View.VISIBLE
        continueButton.showProgress()
    }

    private fun confirmDiscardChanges() {
        // Discard finishes the activity; cancel only dismisses the dialog.
        ButtonLabelFactory.getDialogManager().show(
            ActionBarHelper.createDialogBuilder(this, -1)
                .setTitle(R.string.dlg_unsaved_changes_title)
                .setMessage(R.string.dlg_unsaved_changes_description)
                .setPositiveButton(R.string.dlg_btn_unsaved_changes_discard) { _, _ -> finish() }
                .setNegativeButton(R.string.dlgCancelBtn, null), this
        )
    }

    private fun openLogin(
        mobileService: ServerConnection, isSupportExternalUsers: Boolean, minVersion: String?, federationUrl: String?
    ) {
        val intent = Intent(this, LoginActivity::class.java).apply {
            putExtra("ServerConfigurationRead", true)
            // The external-user extras are added only when the flag is true and both minVersion
            // and federationUrl are non-null.
            if (isSupportExternalUsers && minVersion != null && federationUrl != null) {
                putExtra("ServerSupportsExternalUsers", true)
                putExtra(
                    "ServerOpenIdConfigurationPath",
                    OpenIdConfiguration.buildPath(minVersion, federationUrl)
                )
            }
        }

        // Sets the app's current server and marks the login flow as adding a server before launch,
        // so LoginActivity starts with this server in place.
        getApp().setCurrentServer(buildServerInfo(mobileService))
        getApp().getLoginFlow().setAddingServer(true)

        resultLauncher.launch(intent)
    }

    private fun hasSpaces(s: Editable): Boolean {
        return s.contains(" ")
    }

    private fun startConnectionTest() {
        // Validation runs on the UI thread first. The test then runs on a plain Thread, and every
        // view update goes back through runOnUiThread.
        if (!validateInput()) return
        showProgress()

        val connection = buildConnection()
        val latch = Thread {
            // Only the URL for the selected protocol is tested.
            val supportedFormat = listOf(connection.getUrl(isSecureProtocol()))

            val result = ConnectionResult.fetchDetails(supportedFormat)
            getApp().getConnectionManager().release()
            runOnUiThread {
                hideProgress()
                // A null result and an invalid certificate each show a message and keep the form
                // open; only a valid result proceeds to login.
                if (result == null) {
                    ButtonLabelFactory.showMessage(this, getString(R.string.msg_error_connecting))
                } else if (!result.isCertificateValid) {
                    ButtonLabelFactory.showMessage(this, getString(R.string.msg_certificate_invalid))
                } else {
                    proceedToLogin(connection, result)
                }
            }
        }

        latch.start()
    }

    /**
     * Checks every field on each call so that each empty one shows its error, but focus goes only
     * to the first empty field in the order name, address, port. For example, with address and
     * port both empty, both show errors and focus lands on address.
     */
    private fun validateInput(): Boolean {
        var hasError = false

        val name = binding.editServerName.text?.trim()
        if (name.isNullOrEmpty()) {
            val errorMessage = getString(R.string.edit_server_name_error_required)
            showError(binding.editServerNameLayout, errorMessage)

            ActionBarHelper.focusField(this, binding.editServerName)
            hasError = true
        } else {
            binding.editServerNameLayout.clearError()
        }

        val address = binding.editServerAddress.text?.trim()
        if (address.isNullOrEmpty()) {
            val errorMessage = getString(R.string.edit_server_address_error_required)
            showError(binding.editServerAddressLayout, errorMessage)

            if (!hasError) {
                ActionBarHelper.focusField(this, binding.editServerAddress)
                hasError = true
            }
        } else {
            binding.editServerAddressLayout.clearError()
        }

        val port = binding.editServerPort.text?.trim()
        if (port.isNullOrEmpty()) {
            val errorMessage = getString(R.string.edit_server_port_error_required)
            showError(binding.editServerPortLayout, errorMessage)

            if (!hasError) {
                ActionBarHelper.focusField(this, binding.editServerPort)
            }
            hasError = true
        } else {
            binding.editServerPortLayout.clearError()
        }

        return !hasError
    }

    /**
     * Both port slots are passed whatever protocol is selected; getUrl later chooses between them.
     */
    private fun buildConnection(): ServerConnection {
        val name = binding.editServerAddress.text.toString().trim()
        return ServerConnection(
            name,
            getHttpPort(),
            getSecurePort()
        )
    }

    private fun buildServerInfo(serverConnection: ServerConnection): ServerInfo {
        // Starts from a fixed flag set and adds one bit for the secure protocol and another when
        // the registrar has no default server. For example, secure with no default gives 0x04 or
        // 0x40 or 0x10 or 0x02 = 0x56.
        var storageFlags = 0x04 or 0x40
        if (isSecureProtocol()) {
            storageFlags = storageFlags or 0x10
        }
        val sRegistrar = ServerRegistrar(this)
        if (!sRegistrar.hasDefaultServer()) {
            storageFlags = storageFlags or 0x02
        }
        sRegistrar.commit()

        val name = binding.editServerName.text.toString().trim()

        // Apart from the name and flags, every field gets a fixed empty or constant value, so two
        // builds from the same form differ only in name, flags and connection.
        return ServerInfo(
            0L,
            name,
            "",
            "",
            "",
            storageFlags,
            "",
            "",
            null,
            "",
            "",
            0,
            "",
            "ActiveDirectory"
        ).apply {
            // The connection is attached after construction rather than passed to the constructor.
            setConnection(serverConnection)
        }
    }

    // region ########## Activity lifecycle ##########

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-lays out the scroll container after rotation or other configuration changes.
        ButtonLabelFactory.refreshLayout(findViewById<ViewGroup>(R.id.scrollViewContainer), false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()
        initFields()
        setupProtocolSelector()
        setupButtons()
        // Taken after all setup, so the default name, port and protocol count as unchanged.
        currentServer = buildServerInfo(buildConnection())
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Any difference from the snapshot, such as a typed address or a switched
                // protocol, brings up the discard dialog.
                val isServerChanged = currentServer != buildServerInfo(buildConnection())
                isServerChanged.let {
                    if (it) {
                        confirmDiscardChanges()
                    } else {
                        finish()
                    }
                }
            }
        }
        onBackPressedDispatcher.addCallback(this, callback)
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Picking the entry that is already selected does nothing, so a port the user typed is not
        // overwritten.
        if (protocolAdapter?.selectedPosition == position) return
        protocolAdapter?.selectedPosition = position
        // The start icon is shown only for the secure protocol.
        binding.protocolLayout.setStartIconVisible(isSecureProtocol())
        // selectedPosition is updated before this call, so portWatcher stores the filled port in
        // the newly selected protocol's slot.
        fillDefaultPort(isSecureProtocol())
        binding.editServerPortLayout.clearError()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar close icon goes through the same back callback, so the unsaved-changes
            // check applies there too. True is returned for every item.
            onBackPressedDispatcher.onBackPressed()
        }
        return true
    }

    override fun onPause() {
        super.onPause()
        // Hides the soft keyboard whenever the screen loses the foreground.
        ActionBarHelper.hideKeyboard(this)
    }

    // endregion
}
