/*
 * Scans for servers, lists them with multiple choice, and saves the checked ones when the save
 * item is chosen. A coroutine reschedules itself every 500 ms to refresh the adapter until the
 * view model reports the scan finished, then updates the status views. restartScan clears results
 * and checks before scanning again; it runs on swipe-to-refresh and when an add screen returns
 * cancelled. Opening an add screen stops the scan, and any other result from it closes this
 * screen.
 */
package com.velvoza.mobile.server.serverDiscovery

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ListView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.v0_2
import com.velvoza.mobile.MainApplication
import com.velvoza.mobile.R
import com.velvoza.mobile.ServerInfo
import com.velvoza.mobile.server.add.AddServerByIdActivity
import com.velvoza.mobile.ux.LocalizedListActivity
import com.velvoza.mobile.ux.activities.AddServerManuallyActivity
import common.AppLog
import databinding.ServerDiscoveryBinding
import discovery.ServerDiscoveryViewModel
import discovery.ServerListAdapter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import serverlist.ServerListController

class ServerDiscoveryActivity : LocalizedListActivity(), ServerListController.ServerSelectionListener {

    private lateinit var binding: ServerDiscoveryBinding
    private lateinit var viewModel: ServerDiscoveryViewModel
    private var serverAdapter: ServerListAdapter? = null
    /**
     * Set only by a swipe, so restartScan stops the refresh spinner just for pulled restarts.
     */
    private var refreshRequested = false

    // A cancelled add screen resumes scanning, any other result closes discovery
    private val scanResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.b() == RESULT_CANCELED) {
            restartScan()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ServerDiscoveryBinding.inflate(layoutInflater)
        setContentView(binding.b())

        setupToolbar()

        viewModel = v0_2.b(this).a(ServerDiscoveryViewModel::class.java)
        viewModel.initialize(this)

        viewModel.startScan(this)

        val state = viewModel.discoveryState()

        // The adapter reads the view model's discovery state; new finds appear only when
        // notifyDataSetChanged runs from the update loop or onServerSelected.
        serverAdapter = ServerListAdapter(this, state)
        listAdapter = serverAdapter

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE)
        // Each tap re-runs onPrepareOptionsMenu, which shows the save item only while a row is
        // checked.
        listView.setOnItemClickListener { _, _, _, _ -> invalidateOptionsMenu() }

        // When add by id is disabled the button keeps its layout visibility and gets no listener.
        if(!MainApplication.addByIdDisabled) {
            binding.addByIdButton.visibility = View.VISIBLE
            binding.addByIdButton.setOnClickListener {
                launchActivity(AddServerByIdActivity::class.java)
            }
        }

        binding.addManuallyButton.setOnClickListener {
            launchActivity(AddServerManuallyActivity::class.java)
        }

        binding.swipeRefresh.setOnRefreshListener {
            refreshRequested = true
            restartScan()
        }

        val callback = object : OnBackPressedCallback(true) {
            override fun d() {
                val alias = getString(R.string.communication_alias)
                // Back closes discovery in the view model with the communication alias, then
                // finishes.
                viewModel.closeDiscovery(this@ServerDiscoveryActivity, alias)
                finish()
            }
        }

        d().h(this, callback)

        startUpdateLoop()
    }

    override fun onPause() {
        super.onPause()
        // Scanning stops on every pause; only onCreate and restartScan start it again.
        viewModel.stopScan()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbarLayout.toolbar)
        N0()?.apply {
            A(R.drawable.close_white)
            B(true)
            w(true)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.server_discovery_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // checkedItemPositions can keep false entries for rows that were unchecked, so the array
        // is searched for a true value rather than tested for size.
        val itemsSelected = listView.checkedItemPositions.indexOfValue(true) >= 0
        menu.findItem(R.id.item_save_changes).apply {
            isEnabled = itemsSelected
            isVisible = itemsSelected
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                d().k()
                true
            }
            R.id.item_save_changes -> {
                val count = listView.adapter.count
                val checked = listView.checkedItemPositions
                val alias = getString(R.string.communication_alias)
                // The full row count and checked positions go to the view model; the screen closes
                // right after.
                viewModel.saveSelectedServers(count, checked, this, alias)
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun V0(): Boolean {
        finish()
        return true
    }

    private fun restartScan() {
        // Choices are cleared with the results so old checks cannot mark rows of the new list.
        viewModel.clearResults()
        listView.clearChoices()
        viewModel.startScan(this)
        updateViewState()
        startUpdateLoop()
        // The spinner stops as soon as the new scan starts, not when it finishes.
        if (refreshRequested) {
            refreshRequested = false
            binding.swipeRefresh.isRefreshing = false
        }
    }

    private fun updateViewState() {
        val searching = !viewModel.isScanFinished()
        binding.searchingProgress.visibility = if (searching) View.VISIBLE else View.GONE
        binding.completedIndicator.visibility = if (!searching) View.VISIBLE else View.GONE
        binding.statusText.setText(if (searching) R.string.scan_searching_msg else R.string.scan_completed_msg)
    }

    private fun startUpdateLoop() {
        // Each pass waits 500 ms, logs the count and refreshes the list. If a scan ends at 1.2 s,
        // refreshes run near 0.5, 1.0 and 1.5 s, and the 1.5 s pass sees it finished and switches
        // the status views. The loop ends with the lifecycle scope.
        lifecycleScope.launch {
            delay(500)
            AppLog.debug("ServerDiscoveryActivity", "...updating... ${viewModel.foundServerCount()} servers found.")
            serverAdapter?.notifyDataSetChanged()
            if (!viewModel.isScanFinished()) {
                startUpdateLoop()
            } else {
                updateViewState()
            }
        }
    }

    override fun onServerSelected(server: ServerInfo) {
        viewModel.addServer(server, this)
        // lifecycleScope uses the main dispatcher, so the refresh runs on the UI thread.
        lifecycleScope.launch {
            serverAdapter?.notifyDataSetChanged()
        }
    }

    private fun launchActivity(activityClass: Class<*>) {
        // The scan stops and the status views refresh before the add screen opens; its result goes
        // to scanResultLauncher.
        viewModel.stopScan()
        updateViewState()
        val intent = Intent(this, activityClass)
        scanResultLauncher.launch(intent)
    }

}
