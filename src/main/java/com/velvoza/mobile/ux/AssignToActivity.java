/*
 * Lets the user choose who an alarm is assigned to and returns that choice. fetchAssignees starts
 * an AssignToTask with the AlarmSourceId extra, and setUsernames takes the user list, adds a "no
 * one" entry and builds rows with refreshList: up to five recent users stored per server, then all
 * users. Search text filters the rows; tapping a user moves it to the front of the recent list,
 * saves that list with the server and finishes with the name under the Username extra.
 * Connectivity messages refetch the list while it has no rows.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;
import com.velvoza.mobile.network.AssignToTask;
import com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AssignToActivity extends LocalizedActivity {
    private MainApplication app;
    private String alarmSourceId;
    private ListView listView;
    private ArrayAdapter<ListItem> adapter1;
    private List<String> usernames = new ArrayList<>();
    private SearchView searchView;
    private RelativeLayout rootLayout;
    private ServerInfo connectedServer = null;
    /**
     * Filled from the server's stored setting only when getRecentUsernames runs, which refreshList
     * does only while a server is connected; rememberUsername edits this list in place.
     */
    private List<String> recentUsernames = new ArrayList<String>();
    /**
     * Backs the adapter; refreshList and filterUsernames clear and refill this same list.
     */
    private List<ListItem> items = new ArrayList<ListItem>();
    private TextView noResultsView;
    private LinearLayout searchLayout;

    /**
     * Registered with ConnectivityStateReceiver from onResume to onPause, so messages arrive only
     * while the activity is in the foreground.
     */
    protected Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1003:
                    // Reload the assignees if the list is still empty
                    Context currentContext = clearCurrentActivity();
                    // clearCurrentActivity returns this activity, so the cast holds; the count
                    // check keeps a list already shown from being reloaded.
                    if (listView != null && (listView.getCount() < 1) && currentContext != null) {
                        fetchAssignees((AssignToActivity)currentContext);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (MainApplication)getApplication();
        setContentView(R.layout.assign_to);
        Toolbar toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.change_assignee);
        // May be null; refreshList then builds no recent section.
        connectedServer = ConnectionManager.getCurrentServer();

        rootLayout = (RelativeLayout) findViewById(R.id.assign_to_root_layout);
        noResultsView = (TextView) findViewById(R.id.assign_to_no_results);
        searchLayout = (LinearLayout) findViewById(R.id.assign_to_search_layout);

        fetchAssignees(this);

        rootLayout.requestFocus();
        listView = findViewById(R.id.list_view_username);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows of type Username can be chosen; section titles are ignored.
                if (listView.getItemAtPosition(position) != null && ((ListItem) listView.getItemAtPosition(position)).type == "Username") {
                    String selectedUsername = ((ListItem) listView.getItemAtPosition(position)).value;
                    // The recent list is updated in memory and written back to the server record
                    // before the result is returned.
                    rememberUsername(selectedUsername);
                    saveRecentUsernames();
                    Intent intent = new Intent();
                    if (intent.hasExtra("Username")){
                        intent.removeExtra("Username");
                    }
                    intent.putExtra("Username", selectedUsername);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        getConnectionWatcher().resume(this);
        super.onResume();
        ConnectivityStateReceiver.addListener(messageHandler);
    }

    @Override
    public void onPause()
    {
        getConnectionWatcher().pause();
        ConnectivityStateReceiver.removeListener(messageHandler);
        super.onPause();
    }

    /**
     * The source id is read from the intent once and reused on later refetches. The task runs only
     * when the intent had extras; the id may still be null if AlarmSourceId was missing.
     */
    private void fetchAssignees(AssignToActivity activity)
    {
        boolean flag = true;
        if (alarmSourceId == null) {
            flag = readAlarmSourceId();
        }
        if (flag)
        {
            AssignToTask getTriggableVideosTask = new AssignToTask(activity);
            getTriggableVideosTask.execute(alarmSourceId);
        }
    }

    /**
     * Case-insensitive substring match: "an" matches "Anna" and also the "no one" entry. Section
     * titles are dropped. Before refreshList has run there is no adapter to notify.
     */
    private void filterUsernames(final String query)
    {
        items.clear();
        // Query and names are both lowercased, so matching ignores case.
        String uppercaseQuery = query.toLowerCase();
        for (String filteredUser : usernames) {
            if (filteredUser.toLowerCase().indexOf(uppercaseQuery) != -1) {
                items.add(new ListItem(filteredUser, "Username"));
            }
        }
        if (adapter1 != null) {
            adapter1.notifyDataSetChanged();
        }
    }

    private boolean readAlarmSourceId()
    {
        boolean flag = false;
        Bundle bundle = getIntent().getExtras();
        // Returns true whenever extras exist, even if the AlarmSourceId key is absent.
        if (bundle != null) {
            alarmSourceId = bundle.getString("AlarmSourceId");
            flag = true;
        }
        return flag;
    }

    @Override
    public void onBackPressed()
    {
        // 0 is RESULT_CANCELED, so the caller gets no username.
        setResult(0);
        finish();
        super.onBackPressed();
        return;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(0);
                finish();
                break;
            case R.id.item_milestone:
                app.openHelp();
                break;
            default:
                break;
        }
        return true;
    }

    public void setUsernames(List<String> usernames)
    {
        // A null list only sets the cancelled result and leaves the rows as they were; otherwise
        // the given list is kept by reference and changed in place below.
        if (usernames != null) {
            this.usernames = usernames;
            if (!this.usernames.isEmpty()) {
                // Inserting "no one" at index 0 makes it the first row of the all-users section
                // and lets searches match it.
                this.usernames.add(0, getResources().getString(R.string.assign_to_no_one));
                searchLayout.setVisibility(View.VISIBLE);
                noResultsView.setVisibility(View.GONE);
            } else {
                // An empty list hides the search field and shows the no-results text, though
                // refreshList still adds the all-users title.
                searchLayout.setVisibility(View.GONE);
                noResultsView.setVisibility(View.VISIBLE);
            }
            refreshList();
        } else {
            setResult(0);
        }
    }

    /**
     * Rebuilds every row and a new adapter on each call, which also restores the sections after
     * the search text is cleared.
     */
    private void refreshList()
    {
        items.clear();
        int numberOfUsers;
        if (connectedServer != null)
        {
            List<String> recentUsernames = getRecentUsernames();
            if(!recentUsernames.isEmpty()){
                numberOfUsers = recentUsernames.size();
                items.add(0, new ListItem(getResources().getString(R.string.recently_assigned_users) + " (" + numberOfUsers + ")", "UsernameTitle"));
                for (String recentUser : recentUsernames){
                    items.add(new ListItem(recentUser, "Username"));
                }
            }
        }
        // The count leaves out the "no one" entry: three fetched users make a list of four and the
        // title shows (3).
        numberOfUsers = usernames.size() - 1;
        items.add(new ListItem(getResources().getString(R.string.all_usernames) + " (" + numberOfUsers + ")", "UsernameTitle"));
        for (String aUsername : usernames) {
            items.add(new ListItem(aUsername, "Username"));
        }

        adapter1 = new UsernameAdapter(this, R.layout.username_list_item, items);
        listView.setAdapter(adapter1);
    }

    private List<String> getRecentUsernames()
    {
        // The setting is comma-separated, such as "anna,bob,"; split drops the trailing empty
        // string, giving anna and bob.
        String recentUsersString = connectedServer.getRecentUsersSetting();
        recentUsernames = new ArrayList<String>(Arrays.asList(recentUsersString.split(",")));
        // Stored names missing from the current user list are removed; stepping index back after a
        // removal keeps the following name from being skipped.
        for (int index = 0; index < recentUsernames.size(); index++){
            if (!usernames.contains(recentUsernames.get(index))){
                recentUsernames.remove(index);
                index--;
            }
        }
        // Only the first five are shown; subList returns a view backed by the field, not a copy.
        if(recentUsernames.size() > 5) {
            return recentUsernames.subList(0, 5);
        }
        else return recentUsernames;
    }

    private void rememberUsername(final String sessionAssignee)
    {
        // Choosing "no one" leaves the recent list unchanged.
        String noOneOption = getResources().getString(R.string.assign_to_no_one);
        if (sessionAssignee.equals(noOneOption))
        {
            return;
        }
        //add limit for remembered users - 20 users
        if(recentUsernames.size() > 19){
            // With 20 or more entries the one at index 19 is dropped before the insert, so a full
            // list of 20 stays at 20.
            recentUsernames.remove(19);
        }
        // A name already in the list moves to the front instead of appearing twice.
        if (recentUsernames.contains(sessionAssignee))
        {
            recentUsernames.remove(sessionAssignee);
            recentUsernames.add(0, sessionAssignee);
        }
        else
        {
            recentUsernames.add(0, sessionAssignee);
        }
    }

    private void saveRecentUsernames(){
        // Each name is followed by a comma, so anna and bob save as "anna,bob,"; an empty list
        // saves an empty string.
        StringBuilder recentUsers = new StringBuilder();
        if (!recentUsernames.isEmpty()){
            for (String aUsername : recentUsernames){
                recentUsers.append(aUsername + ",");
            }
        }
        ServerStore serverStore = new ServerStore(this);
        // The string is stored on the current server and persisted through ServerStore, so recent
        // users are kept per server.
        connectedServer.setRecentUsers(recentUsers.toString());
        serverStore.saveServer(connectedServer);
        serverStore.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.assignto_menu, menu);
        searchView = (SearchView)MenuItemCompat.getActionView(menu.findItem(R.id.item_userSearch));
        // Integer.MAX_VALUE as the maximum width lets the expanded search view take the full
        // toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Clearing the text restores the full list with its sections; other text is
                // trimmed and filtered into a flat list without titles.
                if (!query.equals("")) {
                    filterUsernames(query.trim());
                }
                else {
                    refreshList();
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit handling to the search view's default behaviour.
                return false;
            }
        });
        return true;
    }

    private Context clearCurrentActivity(){
        return this;
    }

    /**
     * type is "Username" for a selectable name or "UsernameTitle" for a section header.
     */
    public class ListItem {
        String value;
        String type;

        public ListItem(String value, String type) {
            this.value = value;
            this.type = type;
        }
    }

    public class UsernameAdapter extends ArrayAdapter<ListItem> {
        private Context context;
        private List<ListItem> items;

        public UsernameAdapter(Context context, int textViewResourceId, List<ListItem> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View result = view;
            ListItem listItem = items.get(position);

            // Recycled views may come from either row layout, so the bind methods below check for
            // their own view id and inflate the matching row when it is missing.
            if(result == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                result = vi.inflate(R.layout.username_list_item, null);
            }

            if (listItem.type.equals("Username")) {
                result = bindUsername(listItem.value, result);
            } else if (listItem.type.equals("UsernameTitle")) {
                result = bindTitle(listItem.value, result);
            }
            return result;
        }

        private View bindTitle(String title, View view)
        {
            if (view.findViewById(R.id.search_result) == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.search_title_row, null);
            }
            TextView textView = view.findViewById(R.id.search_result);
            textView.setText(title);
            return view;
        }

        private View bindUsername(String value, View view)
        {
            if (view.findViewById(R.id.ATA_Username) == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.username_list_item, null);
            }
            TextView usernameView = view.findViewById(R.id.ATA_Username);
            TextView fullUsernameView = view.findViewById(R.id.ATA_FullUsername);
            String sUsername = value;
            String sFullUsername = "";
            // A value such as "anna (Anna Smith)" splits at its first parenthesis into "anna " and
            // "(Anna Smith)"; a value without one, or starting with one, stays whole in the first
            // view.
            int index = value.indexOf('(');
            if (index > 0) {
                sUsername = value.substring(0, index);
                sFullUsername = value.substring(index);
            }
            usernameView.setText(sUsername);
            fullUsernameView.setText(sFullUsername);
            return view;
        }
    }

}
