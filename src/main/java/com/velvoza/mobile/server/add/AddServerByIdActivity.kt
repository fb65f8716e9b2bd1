/*
 * Registers a server from an id the user types in. onCreate wires the input and button, addServer
 * checks the id locally, then calls ConnectionRequester with the app instance id read from shared
 * preferences. handleServerResponse receives the callback. It either shows an error mapped from
 * the response code, or builds a ServerInfo from the returned JSON and stores it through
 * ServerRegistrar. Success returns RESULT_OK and closes the screen; the home button returns
 * RESULT_CANCELED.
 */
package com.velvoza.mobile.server.add

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.velvoza.mobile.R
import com.velvoza.mobile.ServerInfo
import com.velvoza.mobile.ux.LocalizedActivity
import common.ServerResponse
import connection.ConnectionRequester
import databinding.AddServerByIdBinding
import org.json.JSONException
import org.json.JSONObject
import servers.ServerRegistrar
import util.ActionBarHelper

class AddServerByIdActivity : LocalizedActivity(), TextWatcher {

    private lateinit var binding: AddServerByIdBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AddServerByIdBinding.inflate(layoutInflater)
        setContentView(binding.b())

        setupToolbar()

        with(binding) {
            serverIdInput.addTextChangedListener(this@AddServerByIdActivity)
            addButton.setOnClickListener { onAddButtonClick(it) }
            // The error text starts blank, so nothing shows before the first request.
            errorText.text = getString(R.string.blank)
        }

        ActionBarHelper.requestInputFocus(this, binding.serverIdInput)
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbarLayout.toolbar)
        N0()?.apply {
            A(R.drawable.back_white)
            B(true)
            w(true)
            E(resources.getString(R.string.server_details_add_server_button))
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            setResult(RESULT_CANCELED)
            d().k()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Only afterTextChanged reacts; the other two callbacks are required by TextWatcher.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable) {
        // Any non-empty text enables the button, even spaces only; such input then fails the
        // length check in addServer because spaces are removed first.
        binding.addButton.isEnabled = binding.serverIdInput.text.isNotEmpty()
    }

    private fun onAddButtonClick(view: View) {
        addServer()
    }

    private fun addServer() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden on every tap, whether or not the id passes the check.
        imm.hideSoftInputFromWindow(binding.serverIdInput.windowToken, 0)

        // Spaces are stripped before the length test, so an id typed as 38 characters with two
        // spaces counts as 36 and is accepted.
        val serverId = binding.serverIdInput.text.toString().replace(" ", "")
        // A wrong length never reaches the network: the red field background and the invalid-id
        // message appear and the progress bar is hidden.
        if (serverId.length != 36) {
            binding.apply {
                progressBar.visibility = View.GONE
                invalidIdMessage.visibility = View.VISIBLE
                serverIdInput.setBackgroundResource(R.drawable.apptheme_textfield_activated_holo_red)
            }
        } else {
            binding.apply {
                errorLayout.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
                errorText.text = getString(R.string.blank)
            }

            val sharedPrefs = getSharedPreferences(
                "XProtectMobile_Preferences",
                Context.MODE_PRIVATE
            )
            // If the key is missing this is null, and it is passed to the requester as is.
            val appInstanceUUID = sharedPrefs.getString("PushNotifications_APPUUID", null)

            ConnectionRequester.requestConnectionInfo(
                this,
                appInstanceUUID,
                serverId
            ) { data, response ->
                handleServerResponse(data, response) }
        }
    }

    /**
     * A non-null response means failure and data is ignored; a null response means data holds the
     * server description. Code 24 and code 21 each pick their own message, and 10, 27, 13 and 14
     * share one. Any other code, say 99, keeps the generic request-failed text.
     */
    private fun handleServerResponse(data: JSONObject, response: ServerResponse?) {
        if (response != null) {
                binding.apply {
                    var resourceId = R.string.add_server_with_id_request_failed
                    errorLayout.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    val responseCode = response.errorCode
                    if (responseCode == 24){
                        resourceId = R.string.add_server_with_id_feaature_disabled
                    }
                    else if (responseCode == 21){
                        resourceId = R.string.add_server_with_id_unknown_id
                    }
                    else if (responseCode == 10
                        || responseCode == 27
                        || responseCode == 13
                        || responseCode == 14){
                        resourceId = R.string.add_server_with_id_no_configuration
                    }
                    val errorString = resources.getString(resourceId)
                    errorText.text = errorString
                }
        } else {
            try {
                // Extract connections
                val connections = ArrayList<String>()
                // A missing or mistyped Connections, UDN or ServerName throws JSONException into
                // the catch below. An empty Connections array yields an empty list.
                val jsonConnections = data.getJSONArray("Connections")
                for (i in 0 until jsonConnections.length()) {
                    val connection = jsonConnections.getString(i)
                    connections.add(connection)
                }

                // Extract remaining fields
                val udn = data.getString("UDN")
                val serverName = data.getString("ServerName")
                val user = ""

                // Persist server
                val serverInfo = ServerInfo(udn, serverName, user, connections)
                val registrar = ServerRegistrar(this)
                registrar.addServer(serverInfo)
                // Saved right after adding, before RESULT_OK is set and the screen closes.
                registrar.save()


                setResult(RESULT_OK)
                finish()

            } catch (e: JSONException) {
                // A parse failure shows the generic message and keeps the screen open for another
                // try.
                e.printStackTrace()

                val errorString = resources.getString(R.string.add_server_with_id_request_failed)
                binding.errorText.text = errorString
                binding.errorLayout.visibility = View.VISIBLE
                binding.progressBar.visibility = View.GONE
            }
        }
    }
}
