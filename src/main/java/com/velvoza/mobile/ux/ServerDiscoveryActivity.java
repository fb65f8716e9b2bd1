/*
 * Shows servers found by a network scan in two sections, new ones and ones already in ServerStore,
 * and lets the user check rows to save. ServerDiscovery reports each server to onServerFound,
 * which looks up its id in the store and adds it on the UI thread to the SectionedServers model
 * that the adapter also reads. A 500 ms handler loop refreshes the list while the scan runs, then
 * shows the finished state. Saving, going back, or a successful add screen ends the activity, with
 * stored servers' connection methods refreshed first on save and back.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerAddress;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;
import com.velvoza.mobile.network.ServerDiscovery;

import java.util.ArrayList;
import java.util.HashSet;

public class ServerDiscoveryActivity extends LocalizedListActivity implements ServerDiscovery.ServerDiscoveryListener {
    protected static final String TAG = "com.velvoza.mobile.ux.ServerDiscoveryActivity";
    /**
     * Listener is set and scanning starts in onCreate; onPause stops the scan, and refreshList or
     * the add-screen results restart it.
     */
    private ServerDiscovery discovery = new ServerDiscovery();
    private ServerDiscoveryAdapter adapter = null;
    /**
     * Shared with the adapter, which reads it on every getView and getCount call, so changes show
     * after notifyDataSetChanged.
     */
    private SectionedServers sections = new SectionedServers();
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * Set only by the swipe gesture, so refreshList knows it must also hide the swipe spinner.
     */
    private boolean refreshing = false;
    /**
     * Created with the activity, so posted runnables run on the UI thread and may touch views and
     * the adapter.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /**
         * Load layout and initialize toolbar
         */
        setContentView(R.layout.server_discovery_screen);
        Toolbar myToolbar = findViewById(R.id.action_bar);
        setSupportActionBar(myToolbar);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.close_white);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /**
         * Start server discovery
         */
        discovery.setListener((ServerDiscovery.ServerDiscoveryListener) this);
        discovery.startScan(this);

        /**
         * Create server list adapter and attach it to list view
         */
        adapter = new ServerDiscoveryAdapter(this, sections);
        setListAdapter(adapter);
        // Multiple choice keeps a checked state per flat position, header rows included;
        // onPrepareOptionsMenu and saveChanges both read it.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Re-runs onPrepareOptionsMenu so the save item tracks whether anything is
                // checked.
                invalidateOptionsMenu();
            }
        });

        /**
         * Bind button "Add server by ID"
         */
        Button btnAddServerById = (Button) findViewById(R.id.btn_add_server_id);
        // The add-by-ID button is only made visible and bound when OEM mode is off; otherwise it
        // keeps the visibility from the layout.
        if(!MainApplication.oemEnabled) {
            btnAddServerById.setVisibility(View.VISIBLE);

            btnAddServerById.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ServerDiscoveryActivity.this.addServerById();
                }
            });
        }

        /**
         * Bind button "Add server manually"
         */
        Button btnAddServerManually = (Button) findViewById(R.id.btn_add_server_manually);
        btnAddServerManually.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ServerDiscoveryActivity.this.addServerManually();
            }
        });

        /**
         * Setup Swipe Refresh Layout
         */
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.serverDiscoveryRefreshLayout);
        // The refresh layout may be absent from the inflated layout, so swipe refresh is only
        // wired when it exists.
        if(refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    refreshing = true;
                    refreshList();
                }
            });
        }

        /**
         * Schedule UI update for the scan progress
         */
        scheduleUpdate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.server_discovery_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // indexOfValue(true) is non-negative only when at least one position is checked, so the
        // save item is shown just then.
        boolean is_checked = (getListView().getCheckedItemPositions().indexOfValue(true) >= 0);
        menu.findItem(R.id.item_save_changes).setEnabled(is_checked).setVisible(is_checked);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each run refreshes the adapter and posts itself again after 500 ms while the scan is active;
     * once the scan has stopped it updates the progress views one last time and stops posting.
     */
    private void scheduleUpdate() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "...updating... " + sections.getServerCount() + " servers found.");
                // update list of servers
                adapter.notifyDataSetChanged();
                // re-schedule next update
                if(discovery.isScanning()) {
                    scheduleUpdate();
                } else {
                    updateScanProgress();
                }
            }
        }, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        discovery.stopScan();
    }

    private void updateScanProgress() {
        Boolean scanning = discovery.isScanning();
        findViewById(R.id.scan_progress_bar).setVisibility(scanning ? View.VISIBLE : View.GONE);
        findViewById(R.id.imageCheck).setVisibility(scanning ? View.GONE : View.VISIBLE);
        TextView tv = (TextView) findViewById(R.id.scan_progress_msg);
        // The spinner and the check image are mutually exclusive: one is visible while scanning
        // and the other once the scan has stopped.
        tv.setText(scanning ? R.string.scan_searching_msg : R.string.scan_completed_msg);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match those used by addServerManually (1) and addServerById (2); both
        // stopped the scan, so a cancel restarts it through refreshList.
        switch(requestCode) {
            case 1: {
                if(resultCode == Activity.RESULT_CANCELED) {
                    refreshList();
                } else {
                    // a server was added, so the discovery activity is done
                    finish();
                }
            } break;
            case 2: {
                if(resultCode == Activity.RESULT_CANCELED) {
                    refreshList();
                } else {
                    // a server was added, so the discovery activity is done
                    finish();
                }
            }
        }
    }

    /**
     * Restart server discovery and flush the list of servers
     */
    private void refreshList() {
        // discard the list of servers
        sections.clear();
        // restart server discovery
        discovery.startScan(ServerDiscoveryActivity.this);
        // update discovery screen to show it is scanning
        updateScanProgress();
        // schedule UI update
        scheduleUpdate();
        // A swipe-triggered refresh hides the spinner right away, because scan progress is shown
        // by the progress bar instead.
        if (refreshing && refreshLayout != null){
            refreshing = false;
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * This method is registered to receive server discovery notifications
     */
    @Override
    public void onServerFound(final ServerInfo server) {
        // Servers that are already stored go to the second section
        ServerStore db = new ServerStore(this);
        // The lookup runs on the thread that delivered the callback; only the list update below is
        // moved to the UI thread.
        final Cursor cursor = db.findServersByUuid(server.getServerId());
        // A cursor not positioned past its end counts as a match, so the server is placed in
        // section 1 (already stored) rather than section 0 (new).
        final boolean already_added = (cursor.isAfterLast() == false);

        // The model and adapter are touched only on the UI thread, which is the thread getView
        // reads them from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sections.addServer(server, already_added ? 1 : 0);
                adapter.notifyDataSetChanged();
            }
        });

        // close query and store
        cursor.close();
        db.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch(itemId) {
            case R.id.item_save_changes: {
                saveChanges();
                // The activity ends whether or not any server was saved.
                finish();
            } break;
            case android.R.id.home: {
                // Going through onBackPressed refreshes connection methods of already-stored
                // servers before finishing.
                onBackPressed();
            }break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Section 1 holds servers already in the store; only those have their stored entries
        // refreshed on back.
        int num_servers = sections.getSectionSize(1);
        if(num_servers > 0) {
            ServerStore db = new ServerStore(this);
            ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
            for(int i = 0; i < num_servers; i++) {
                servers.add(sections.getServer(1, i));
            }
            updateConnectionMethods(servers, db);
            db.close();
        }
        finish();
    }

    /**
     * For each server, asks the address built from its first connection method for a fresh address
     * list, then merges the server into every stored row with the same id. The loop ends at the
     * first server with no connection methods, or at the first server whose id was already handled
     * in this call.
     */
    private void updateConnectionMethods( ArrayList<ServerInfo> servers, ServerStore db ) {
        HashSet<String> processed = new HashSet<String>();
        for(ServerInfo s : servers) {
            if(s.getConnectionMethods().size() == 0) {
                break;
            }
            if (!processed.contains(s.getServerId())) {
                processed.add(s.getServerId());
                ServerAddress address = s.getConnectionMethods().get(0);
                String uri = address.buildUrl(false);
                // If buildUrl(false) gives null, buildUrl(true) is used instead.
                if (uri == null) {
                    uri = address.buildUrl(true);
                }
                // The alias string is appended to the base URL to form the address queried by
                // fetchAddresses.
                uri += getString(R.string.communication_alias);
                ArrayList<ServerAddress> addresses = ServerInfo.fetchAddresses(uri);
                // A null or empty result leaves the server's current connection methods as they
                // are.
                if (addresses != null && addresses.size() > 0) {
                    s.setConnectionMethods(addresses);
                }
                Cursor c = db.findServersByUuid(s.getServerId());
                // Walks the cursor until its position reaches the row count, merging and writing
                // each stored row in turn.
                while (c.getPosition() < c.getCount()) {
                    ServerInfo storedEntry = db.readServer(c);
                    Logger.debug(TAG, "Updating connection methods for " + storedEntry.getId() + " " + storedEntry.getName());
                    storedEntry.mergeFrom(s);
                    db.updateServer(storedEntry);
                    c.moveToNext();
                }
                c.close();
            } else {
                break;
            }
        }
    }


    /**
     * Saves the changes that the user made to the list of servers
     */
    private void saveChanges() {
        ListAdapter adapter = getListView().getAdapter();
        // The count includes the two header rows, which are skipped below.
        int count = adapter.getCount();
        SparseBooleanArray selected = getListView().getCheckedItemPositions();
        ServerStore db = new ServerStore(this);
        long server;
        ArrayList<Long> saved = new ArrayList<Long>();
        ArrayList<ServerInfo> servers = new ArrayList<ServerInfo>();
        for(int position = 0; position < count; position++) {
            // SparseBooleanArray returns false for positions that were never checked.
            boolean checked = selected.get(position);
            int section = sections.getSectionForPosition(position);
            int posInSection = sections.getPositionInSection(section, position);
            // getPositionInSection returns -1 for a section's header row.
            if(posInSection < 0) {
                // this is a header
                continue;
            }
            ServerInfo s = sections.getServer(section, posInSection);
            // already added servers always get their connection methods updated
            if(section == 1) {
                servers.add(s);
            }
            if(checked) {
                // update the connection methods for non added servers
                if(section != 1) {
                    servers.add(s);
                }
                // Every checked server is saved, whichever section it is in, and its returned id
                // is kept for the pass after the connection methods are updated.
                server = db.saveServer(s);
                saved.add(server);
            }
        }
        // update the connection methods
        updateConnectionMethods(servers, db);
        // update servers
        for(Long id : saved) {
            // Saved servers are re-read from the store so the flag change below works on the
            // stored record as it stands after updateConnectionMethods.
            ServerInfo s = db.findServer(id);
            if(s.getConnectionMethods().size() > 0 && s.getEntries().size() == 0) {
                // For a server with connection methods and no entries, flag 16 is set to the
                // opposite of isEnabled and the record is written back.
                s.setFlag(16, s.isEnabled() == false);
                db.updateServer(s);
            }
        }
        // close store
        db.close();
    }

    /**
     * This method will display the UI to add a server manually
     */
    private void addServerManually() {
        // stop server discovery
        discovery.stopScan();
        // Called after stopScan so the screen shows the scan as finished while the form is open.
        updateScanProgress();
        Intent intent = new Intent(this, ServerDetailsForm.class);
        this.startActivityForResult(intent, 1);
    }

    /**
     * This method will display the UI to add a server by ID
     */
    private void addServerById() {
        //stop server discovery
        discovery.stopScan();
        updateScanProgress();

        Intent addByIDActivity = new Intent(this, ServerAddByIDActivity.class);
        // A result other than cancel finishes this activity in onActivityResult.
        this.startActivityForResult(addByIDActivity, 2);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Unlike the home item, this finishes without refreshing stored servers' connection
        // methods.
        this.finish();
        return true;
    }

    /**
     * Rows are built from the shared SectionedServers, not from the adapter's own item list: two
     * header rows plus one row per server.
     */
    static class ServerDiscoveryAdapter extends ArrayAdapter<ServerInfo> {
        private SectionedServers sections = null;
        private Context context = null;

        public ServerDiscoveryAdapter( Context context, SectionedServers sections ) {
            // Resource id 0 is passed because getView inflates its own layouts.
            super(context, 0);
            this.context = context;
            this.sections = sections;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            int section = sections.getSectionForPosition(position);
            int posInSection = sections.getPositionInSection(section, position);
            boolean is_header = (posInSection < 0);

            if(convertView != null) {
                // The header layout has no description view, so a recycled view of the wrong kind
                // is dropped and a new one is inflated.
                boolean convertViewIsHeader = (convertView.findViewById(R.id.description) == null);
                if(is_header != convertViewIsHeader) {
                    convertView = null;
                }
            }
            if(convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(is_header ? R.layout.server_title_row : R.layout.server_selectable_list_item, null);
            }

            final TextView title = (TextView)convertView.findViewById(R.id.title);
            if(is_header) {
                // The section index, 0 or 1, picks the section title from the string array.
                String sectionName = context.getResources().getStringArray(R.array.discovered_servers_sections)[section];
                SpannableStringBuilder str = new SpannableStringBuilder(sectionName);
                str.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorPrimary)), 0, sectionName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Example: a section with 3 servers shows its title followed by " (3)".
                str.append(" (").append(String.valueOf(sections.getSectionSize(section))).append(")");
                title.setText(str);
            } else {
                final TextView description = (TextView)convertView.findViewById(R.id.description);

                ServerInfo server = sections.getServer(section, posInSection);
                title.setText(server.getName());

                // The first connection method's host is shown as the description, and only when
                // the server has at least one connection method.
                if(server.getConnectionMethods().size() > 0) {
                    description.setText(server.getConnectionMethods().get(0).getHost());
                }
            }

            return convertView;
        }

        @Override
        public int getCount() {
            // Two headers are always counted, so an empty model still lists both section titles.
            return sections.getServerCount() + 2; // +2 for headers
        }
    }

    /**
     * Maps flat list positions to two sections, each shown as a header row followed by its
     * servers. With 2 new and 1 stored server: position 0 is header 0, positions 1 and 2 are new
     * servers, 3 is header 1, 4 is the stored server.
     */
    static class SectionedServers {
        static class ServerSection extends ArrayList<ServerInfo> {}

        private ServerSection[] sections = new ServerSection[2];
        /**
         * offsets[i] is the flat position of the last row of section i, which is its header when
         * the section is empty.
         */
        private int[] offsets = new int[2];

        public SectionedServers() {
            for(int i = 0; i < 2; i++) {
                sections[i] = new ServerSection();
                // 0 and 1 are the values recomputeOffsets gives for two empty sections.
                offsets[i] = i;
            }
        }

        public int getServerCount() {
            // offsets[1] equals both section sizes plus one, so this returns their total; for the
            // example above, 4 - 2 + 1 = 3.
            return offsets[1] - 2 + 1; // two headers, account for headers
        }

        public void clear() {
            for(ServerSection section : sections) {
                section.clear();
            }
            recomputeOffsets();
        }

        public void addServer( ServerInfo server, int section ) {
            sections[section].add(server);
            recomputeOffsets();
        }

        public ServerInfo getServer( int section, int i ) {
            return sections[section].get(i);
        }

        private void recomputeOffsets() {
            int offset = 0;
            for(int i = 0; i < 2; i++) {
                offset += sections[i].size();
                // With sizes 2 and 1: offsets[0] = 0 + 2 = 2 and offsets[1] = 1 + 3 = 4.
                offsets[i] = i + offset;
            }
        }

        public int getSectionForPosition( int position ) {
            int section = 0;
            // Example with offsets {2,4}: position 3 is past offsets[0] but not offsets[1], giving
            // section 1. A position beyond the last row gives 2.
            while((section < 2) && (position > offsets[section])) {
                section++;
            }
            return section;
        }

        public int getPositionInSection( int section, int position ) {
            // Example with offsets {2,4}: section 1 starts at offsets[0] + 1 = 3, so position 3
            // gives -1 (the header) and position 4 gives 0.
            int offset = (section > 0) ? offsets[section - 1] + 1 : 0;
            return position - (offset + 1);
        }

        public int getSectionSize( int section ) {
            return sections[section].size();
        }
    }
}
