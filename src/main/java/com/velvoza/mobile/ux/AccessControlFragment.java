/*
 * Shows access-control doors, events and access requests in one list, switched by a spinner whose
 * position becomes mode 0, 1 or 2. selectMode points visibleItems at that mode's backing list and
 * calls loadData, which fetches on a worker thread through loadDoors, loadEvents or loadRequests
 * and then sends 2000 or 2002 to dataHandler. The handler refreshes the adapter, clears loading
 * and calls onLoaded to set the empty-list text. Events arrive in pages, with a placeholder row
 * that fetches the next page when tapped, and doors can be searched by name in a separate adapter.
 * Tapping a row opens its details through openItem, and onResume opens or reports a request id
 * handed in through setPendingItemId.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.velvoza.mobile.AcEventFilter;
import com.velvoza.mobile.AccessControlPage;
import com.velvoza.mobile.EventItem;
import com.velvoza.mobile.EventItem.EventItemGroup;
import com.velvoza.mobile.EventItem.TimedEventItem;
import com.velvoza.mobile.ItemList;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.R;
import com.velvoza.xpmobilesdk.communication.ConfigItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

public class AccessControlFragment extends LoadingFragment {
    private static final String TAG = "a";
    private static TimeZone defaultTimeZone;
    private AccessControlListAdapter adapter;
    private Handler dataHandler;
    /**
     * doorItems, eventItems and requestItems are cleared and refilled in place by their loaders
     * rather than replaced, so visibleItems and the adapter built on them stay bound to the same
     * instances.
     */
    private List<EventItem> doorItems;
    private List<EventItem> eventItems;
    /**
     * Zero-based page index passed to getAccessControlEventPage; a clearing load resets it to 0
     * and each tap on the placeholder row adds one.
     */
    private int eventsPage;
    private Spinner eventsSelector;
    /**
     * UTC milliseconds taken on the first fetch of a fresh event list; later pages keep this
     * anchor so they are asked relative to the same moment, and 0 means it is not set yet.
     */
    private long eventsFromTime;
    /**
     * Set when the expired-notice snackbar is shown, or when the activity's snackbar is still on
     * screen at onPause; cleared when that notice is dismissed. While true, onResume shows the
     * notice even with no pending id.
     */
    private boolean expiredNotified;
    /**
     * System count reported with the last events page; rows show the system name only when it
     * exceeds one.
     */
    private int eventsSystemsCount;
    private String filterQuery;
    /**
     * volatile because loading is cleared by dataHandler on the main thread but read and set in
     * loadData, which runs on the thread of its caller.
     */
    private volatile boolean loading;
    private MainApplication app;
    /**
     * Result of the last finished load as set by dataHandler; onResume reloads while it is false,
     * and onLoaded uses it to choose between the no-items text and the error text.
     */
    private boolean loadSucceeded;
    /**
     * 0 is doors, 1 is events, 2 is requests; it selects the loader, the row layout in getView,
     * the menu items shown and the kind of screen openItem opens.
     */
    private int mode;
    private int requestsSystemsCount;
    private List<EventItem> requestItems;
    /**
     * Title of a request to open on the next onResume; it is cleared only once a request with that
     * title is found and opened.
     */
    private String pendingItemId;
    private AccessControlListAdapter searchAdapter;
    private SearchView searchView;
    private boolean searchMode;
    private String searchQuery;
    /**
     * Null until enterSearchMode creates it; applySearchFilter does nothing while it is null.
     */
    private List<EventItem> searchResults;
    private Snackbar snackbar;
    /**
     * Milliseconds after which snackbarHandler dismisses whatever snackbar the snackbar field
     * holds.
     */
    private final int messageDelay = 3000;
    private Handler snackbarHandler;
    /**
     * Cached by the first loadEvents call that gets a non-null config, and not fetched again after
     * that.
     */
    private ItemList systemConfig;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * System count from the last doors page; it decides whether door rows show their system label
     * and is passed to both detail screens.
     */
    private int systemsCount;
    private MenuItem videoPushItem;
    /**
     * An alias of doorItems, eventItems or requestItems rather than a copy, so a loader's changes
     * show after notifyDataSetChanged.
     */
    private List<EventItem> visibleItems;

    /**
     * Serializable so that a whole holder can be put into the details Bundle under
     * EVENT_ITEM_CARDHOLDER_DATA. The two keys name the child lists that parseCredentialHolder
     * picks out of each credential.
     */
    public static class CredentialHolder implements Serializable {
        public static String PROPERTIES_KEY = "AccessControlCredentialHolderProperties";
        public static String ROLES_KEY = "AccessControlCredentialHolderRoles";
        public String credentialsText;
        public String idText;
        public String name;
        public String ownerText;
        public String pictureData;
        public ArrayList<ConfigItem> properties;
        public String roleNames;
        public String typeText;

        /**
         * Strings start empty rather than null, so parseCredentialHolder can test
         * roleNames.isEmpty() before appending, and readers get "" when a credential has no such
         * data.
         */
        public CredentialHolder() {
            this.name = "";
            this.pictureData = "";
            this.roleNames = "";
            this.credentialsText = "";
            this.ownerText = "";
            this.idText = "";
            this.typeText = "";
            this.properties = new ArrayList<>();
        }
    }

    /**
     * Serves the main list in every mode and also the door search results; the layout is chosen
     * row by row in getView.
     */
    public class AccessControlListAdapter extends ArrayAdapter<EventItem> {
        private Context context;

        public AccessControlListAdapter(Context context2, List<EventItem> items) {
            // Resource id 0 is passed because getView inflates its own layouts and never falls
            // back to the default view.
            super(context2, 0, items);
            this.context = null;
            this.context = context2;
        }

        @Override
        public View getView(int position, View rowIn, ViewGroup parent) {
            // A null item or a null title gets the recording_button_row layout, freshly inflated
            // each time. onListItemClick treats the same null title as a request for the next
            // events page.
            EventItem rowItem = getItem(position);
            if (rowItem == null || rowItem.title == null) {
                return ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.recording_button_row, null);
            } else if (mode == 1 || mode == 2) {
                // Modes 1 and 2 both hold timed items, so they share the event row; the cast in
                // buildEventRow relies on this.
                return buildEventRow(position, rowIn, parent);
            } else {
                return buildDoorRow(position, rowIn, parent);
            }
        }

        private View buildEventRow(int position, View row, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            TimedEventItem rowItem = (TimedEventItem) getItem(position);
            // A recycled row is reused only if it contains event_message, since the recycled view
            // may come from the door or placeholder layout.
            if (row == null || row.findViewById(R.id.event_message) == null) {
                row = inflater.inflate(R.layout.access_events_list_row, null);
            }
            TextView message = (TextView) row.findViewById(R.id.event_message);
            TextView source = (TextView) row.findViewById(R.id.event_source);
            TextView date = (TextView) row.findViewById(R.id.event_date);
            TextView time = (TextView) row.findViewById(R.id.event_time);
            TextView systemName = (TextView) row.findViewById(R.id.system_name);
            message.setText(rowItem.message);
            source.setText(rowItem.source);
            if (systemName != null) {
                if (mode == 1) {
                    // eventsSystemsCount holds the system count of the last events page. The system
                    // name shows only when there is more than one system and a summary is present.
                    if (eventsSystemsCount <= 1 || rowItem.summary == null) {
                        systemName.setVisibility(8);
                    } else {
                        systemName.setVisibility(0);
                        systemName.setText(rowItem.summary);
                    }
                } else if (mode == 2) {
                    if (requestsSystemsCount <= 1 || rowItem.summary == null) {
                        systemName.setVisibility(8);
                    } else {
                        systemName.setVisibility(0);
                        systemName.setText(rowItem.summary);
                    }
                }
            }
            date.setText(rowItem.getDateText());
            time.setText(rowItem.getTimeText());
            return row;
        }

        private View buildDoorRow(int position, View row, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            EventItemGroup rowItem = (EventItemGroup) getItem(position);
            // Same reuse check as the event row, using door_name to recognise a door row.
            if (row == null || row.findViewById(R.id.door_name) == null) {
                row = inflater.inflate(R.layout.access_doors_list_row, null);
            }
            TextView doorName = (TextView) row.findViewById(R.id.door_name);
            ((TextView) row.findViewById(R.id.door_system)).setText(rowItem.summary);
            ((TextView) row.findViewById(R.id.door_system)).setVisibility(systemsCount == 1 ? 8 : 0);
            doorName.setText(rowItem.subtitle);
            return row;
        }
    }

    /**
     * Both handlers are created here with the no-argument Handler constructor, so they deliver
     * messages on the looper of the thread that builds the fragment.
     */
    public AccessControlFragment() {
        this.loading = false;
        this.swipeRefresh = null;
        this.eventsSelector = null;
        this.mode = 0;
        this.adapter = null;
        this.visibleItems = null;
        this.eventItems = new ArrayList();
        this.doorItems = new ArrayList();
        this.requestItems = new ArrayList();
        this.systemConfig = null;
        this.eventsFromTime = 0;
        this.eventsPage = 0;
        this.systemsCount = 0;
        this.app = null;
        this.loadSucceeded = false;
        this.searchMode = false;
        this.searchAdapter = null;
        this.searchResults = null;
        this.pendingItemId = null;
        this.expiredNotified = false;
        this.eventsSystemsCount = 0;
        this.requestsSystemsCount = 0;
        this.searchQuery = "";
        this.filterQuery = "";
        this.dataHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every message first refreshes the list, stops the refresh spinner and clears
                // loading so the next loadData can start. Only then does the what code set
                // loadSucceeded.
                AccessControlFragment.this.adapter.notifyDataSetChanged();
                if (AccessControlFragment.this.swipeRefresh != null) {
                    AccessControlFragment.this.swipeRefresh.setRefreshing(false);
                }
                AccessControlFragment.this.loading = false;
                switch (msg.what) {
                    // A what of 0 counts as a failure and starts a fresh full load at once; this
                    // is possible only because loading was cleared just above.
                    case 0:
                        AccessControlFragment.this.loadSucceeded = false;
                        AccessControlFragment.this.onLoaded();
                        AccessControlFragment.this.loadData(true);
                        break;
                    // 2000 is sent by the loadData worker when its loader returned true, and 2002
                    // when it returned false or threw.
                    case 2000:
                        AccessControlFragment.this.loadSucceeded = true;
                        AccessControlFragment.this.onLoaded();
                        break;
                    case 2002:
                        AccessControlFragment.this.loadSucceeded = false;
                        AccessControlFragment.this.onLoaded();
                        break;
                }
            }
        };
        this.snackbarHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 3000 comes from the delayed message posted when a snackbar is shown; it
                // dismisses whichever snackbar the field holds when it is delivered.
                if (msg.what == 3000 && AccessControlFragment.this.snackbar != null) {
                    AccessControlFragment.this.snackbar.dismiss();
                }
                super.handleMessage(msg);
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.app = (MainApplication) getActivity().getApplication();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getListView().setContentDescription("AccessControlList");
        // Without a session nothing is loaded, and neither the context menu nor the scroll
        // listener is attached.
        if (this.app.getSession() != null) {
            selectMode(0);
            registerForContextMenu(getListView());
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Pull-to-refresh is enabled only when the list is empty or its first row sits
                    // exactly at the top, so dragging down in the middle of the list scrolls it
                    // instead.
                    boolean canScroll = view == null || view.getChildCount() <= 0 || (firstVisibleItem == 0 && view.getChildAt(0).getTop() == 0);
                    AccessControlFragment.this.swipeRefresh.setEnabled(canScroll);
                }
            });
            // selectMode has already started a load; while that load runs, this call returns at
            // once because loading is true.
            loadData(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.access_ctrl_list_layout, container, false);
        this.eventsSelector = (Spinner) rootView.findViewById(R.id.events_selector);
        setLoadingLayout((LoadingLayout) rootView.findViewById(R.id.loading));
        // Returning here leaves the spinner without an adapter and leaves swipeRefresh unset.
        if (this.app.getSession() == null || this.app.getSession().getConfig() == null) {
            return rootView;
        }
        ArrayAdapter<String> eventsAdapter;
        // When config flag 32 is set, the last entry of events_selector is dropped; with three
        // entries, only positions 0 and 1 can then be chosen.
        if (this.app.getSession().getConfig().hasFlag(32)) {
            eventsAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_text_view, Arrays.copyOf(getResources().getStringArray(R.array.events_selector), getResources().getStringArray(R.array.events_selector).length - 1));
        } else {
            eventsAdapter = new ArrayAdapter(getActivity(), R.layout.spinner_text_view, getResources().getStringArray(R.array.events_selector));
        }
        eventsAdapter.setDropDownViewResource(R.layout.spinner_drop_down_view);
        this.eventsSelector.setAdapter(eventsAdapter);
        this.eventsSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner position is used directly as the mode number, so the order of
                // events_selector must match modes 0, 1 and 2.
                AccessControlFragment.this.selectMode(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshLayout);
        if (!(this.swipeRefresh == null)) {
            this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh reloads from the start, refilters the door search list, stops the
                    // spinner right away and blanks the empty text; dataHandler then sets the
                    // final text.
                    AccessControlFragment.this.loadData(true);
                    AccessControlFragment.this.applySearchFilter();
                    AccessControlFragment.this.swipeRefresh.setRefreshing(false);
                    AccessControlFragment.this.clearEmptyMessage();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume() {
        hideLoading(new View[]{this.eventsSelector});
        super.onResume();
        // exitSearchMode is what brings the toolbar back, so while search is still active it is
        // hidden again after returning to the screen.
        if (this.searchMode) {
            MainSpinnerActivity activity = (MainSpinnerActivity) getActivity();
            if (activity != null) {
                activity.hideToolbar();
            }
        }
        // A failed or never-finished load is retried each time the fragment comes back while
        // visible.
        if (isVisible() && !this.loadSucceeded) {
            loadData(true);
        }
        // The block below runs only when a request id is waiting to be opened or the expired
        // notice is still due.
        if ((this.pendingItemId != null || this.expiredNotified) && isVisible()) {
            // With flag 32 set, a settings snackbar replaces the request lookup, and the method
            // returns without touching pendingItemId, so the id stays for a later resume.
            if (this.app.getSession().getConfig().hasFlag(32)) {
                this.snackbar = Snackbar.make(getActivity().findViewById(16908298), getActivity().getString(R.string.accessControlSettingDisabled), -2).setAction(getActivity().getString(R.string.tab_settings).toUpperCase(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The action stores the config timestamp as the pending settings server id
                        // and finishes the activity.
                        AccessControlFragment.this.app.setPendingSettingsServerId(Long.valueOf(AccessControlFragment.this.app.getSession().getConfig().getTimeStamp()));
                        AccessControlFragment.this.getActivity().finish();
                    }
                });
                TextView textView = (TextView) this.snackbar.getView().findViewById(R.id.snackbar_text);
                if (textView != null) {
                    textView.setMaxLines(5);
                }
                this.snackbarHandler.sendEmptyMessageDelayed(3000, this.messageDelay);
                this.snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                    }

                    @Override
                    public void onShown(Snackbar transientBottomBar) {
                        ((MainSpinnerActivity) AccessControlFragment.this.getActivity()).snackbar = transientBottomBar;
                        super.onShown(transientBottomBar);
                    }
                });
                this.snackbar.show();
                return;
            }
            // This call fills requestItems synchronously on the calling thread, so the copy below
            // holds the freshly fetched requests.
            loadRequests();
            // Matched in a copy: the load that selectMode starts clears requestItems on its thread.
            List<EventItem> requests = new ArrayList<EventItem>(this.requestItems);
            selectMode(2);
            // Requests are matched by title; the first match is opened, the id is cleared and the
            // return skips the expired notice.
            for (EventItem item : requests) {
                if (((TimedEventItem) item).title.equals(this.pendingItemId)) {
                    openItem(item);
                    this.pendingItemId = null;
                    return;
                }
            }
            // When no request matches, the expired notice is shown, unless pendingItemId equals
            // the constant on this line and expiredNotified is false. A null pendingItemId with
            // expiredNotified true still shows it.
            if (!"00000000-0000-0000-0000-000000000000".equals(this.pendingItemId) || this.expiredNotified) {
                this.snackbar = Snackbar.make(getActivity().findViewById(16908298), getActivity().getString(R.string.accessControlHasExpired), -2).setAction(getActivity().getString(R.string.oe_header_events).toUpperCase(), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The snackbar action switches the list to events.
                        AccessControlFragment.this.selectMode(1);
                    }
                });
                TextView textView2 = (TextView) this.snackbar.getView().findViewById(R.id.snackbar_text);
                if (textView2 != null) {
                    textView2.setMaxLines(5);
                }
                if (!this.snackbar.isShown()) {
                    this.snackbarHandler.sendEmptyMessageDelayed(3000, this.messageDelay);
                }
                // Marked before showing so that later resumes repeat the notice until the
                // onDismissed callback below clears the flag.
                this.expiredNotified = true;
                this.snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        super.onDismissed(transientBottomBar, event);
                        AccessControlFragment.this.expiredNotified = false;
                    }

                    @Override
                    public void onShown(Snackbar transientBottomBar) {
                        ((MainSpinnerActivity) AccessControlFragment.this.getActivity()).snackbar = transientBottomBar;
                        super.onShown(transientBottomBar);
                    }
                });
                this.snackbar.show();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible starts a full reload; loadData itself ignores the call if the fragment
        // is not visible yet or a load is already running.
        if (isVisibleToUser) {
            loadData(true);
            return;
        }
        // When isVisibleToUser is false during a fetch, pending requests are cancelled and loading
        // is reset, so the next visible pass can reload.
        if (this.loading && getActivity() != null) {
            hideLoading(new View[]{this.eventsSelector});
            MainApplication.communicationChannel.cancelRequests(this.sdkListener);
            this.loading = false;
        }
    }

    /**
     * Only stores the id; the lookup and the opening happen in onResume.
     */
    public void setPendingItemId(String pendingItemId2) {
        this.pendingItemId = pendingItemId2;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.access_ctrl_tab_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.item_search);
        this.videoPushItem = menu.findItem(R.id.item_video_push);
        if (searchItem != null) {
            this.searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchItem);
        }
        if (this.searchView != null) {
            // Lets the expanded search field take the full width of the toolbar.
            this.searchView.setMaxWidth(Integer.MAX_VALUE);
            this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Logger.debug(TAG, "OnQueryText submit: " + query);
                    // Submitting opens the first door in the current search results, if there is
                    // one.
                    if (!AccessControlFragment.this.searchResults.isEmpty()) {
                        AccessControlFragment.this.openItem(AccessControlFragment.this.searchResults.get(0));
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    Logger.debug(TAG, "==> Searching for: \"" + newText.trim() + "\"");
                    // The query is trimmed before it is stored, so leading and trailing spaces
                    // never affect the match.
                    AccessControlFragment.this.searchQuery = newText.trim();
                    AccessControlFragment.this.applySearchFilter();
                    return false;
                }
            });
            androidx.core.view.MenuItemCompat.setOnActionExpandListener(searchItem, new androidx.core.view.MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Expanding search hides the loading overlay and cancels requests tied to
                    // sdkListener before the search list replaces the main one.
                    if (AccessControlFragment.this.getLoadingLayout() != null && AccessControlFragment.this.getLoadingLayout().isShowing()) {
                        AccessControlFragment.this.getLoadingLayout().hide();
                        MainApplication.communicationChannel.cancelRequests(AccessControlFragment.this.sdkListener);
                    }
                    AccessControlFragment.this.setItemsVisible(menu, item, false);
                    AccessControlFragment.this.enterSearchMode();
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Collapsing brings back the other action-view items and restores the main
                    // adapter through exitSearchMode.
                    AccessControlFragment.this.setItemsVisible(menu, item, true);
                    AccessControlFragment.this.exitSearchMode();
                    return true;
                }
            });
        }
    }

    /**
     * Items without an action view are hidden whichever way this is called; the others, except the
     * one passed as exception, take the given visibility. With search as the exception, an
     * action-view item X is hidden on expand and shown again on collapse, while a plain filter
     * item ends up hidden both times.
     */
    private void setItemsVisible(Menu menu, MenuItem exception, boolean visible) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getActionView() == null) {
                item.setVisible(false);
            } else if (item != exception) {
                item.setVisible(visible);
            }
        }
    }

    /**
     * Rebuilds searchResults from doorItems with a case-insensitive substring match on each door's
     * subtitle. For example, the query "Main" becomes "main" and keeps both "Main Gate" and
     * "Domain Lobby", while an empty query keeps every door.
     */
    public void applySearchFilter() {
        if (this.searchResults != null && this.doorItems != null) {
            this.searchResults.clear();
            if (this.searchQuery.isEmpty()) {
                this.searchResults.addAll(this.doorItems);
            } else {
                String searchText = this.searchQuery.toLowerCase();
                for (EventItem item : this.doorItems) {
                    if (((EventItemGroup) item).subtitle.toLowerCase().contains(searchText)) {
                        this.searchResults.add((EventItemGroup) item);
                    }
                }
            }
            this.searchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns without doing anything when the fragment is detached, not visible or already
     * loading. clearList matters only for events, where false appends the next page instead of
     * starting over.
     */
    private void loadData(final boolean clearList) {
        if (getActivity() == null) {
            return;
        }
        if (isVisible()) {
            if (!this.loading) {
                // loading is set before the worker starts, so any other call made before
                // dataHandler clears it returns at the check above.
                this.loading = true;
                // The loading overlay and the blank empty text are posted to the UI thread because
                // loadData can be called from a worker thread, as in onListItemClick.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AccessControlFragment.this.clearEmptyMessage();
                        AccessControlFragment.this.showLoading(new View[0]);
                    }
                });
                new Thread("Thread for pulling access control doors list") {
                    boolean loaded = false;

                    @Override
                    public void run() {
                        try {
                            // The mode is read when the thread starts; the loader fills that
                            // mode's list even if the user switches modes meanwhile.
                            switch (AccessControlFragment.this.mode) {
                                case 0:
                                    this.loaded = AccessControlFragment.this.loadDoors();
                                    break;
                                case 1:
                                    this.loaded = AccessControlFragment.this.loadEvents(clearList);
                                    break;
                                case 2:
                                    this.loaded = AccessControlFragment.this.loadRequests();
                                    break;
                            }
                        } catch (Exception e) {
                            this.loaded = false;
                        } finally {
                            // The overlay is hidden and the result is sent only while the fragment
                            // still has an activity.
                            Activity parentActivity = AccessControlFragment.this.getActivity();
                            if (parentActivity != null) {
                                parentActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AccessControlFragment.this.hideLoading(new View[0]);
                                    }
                                });
                                AccessControlFragment.this.dataHandler.sendEmptyMessage(this.loaded ? 2000 : 2002);
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * The list is emptied first, so a failed fetch leaves it empty. Offline the method still
     * returns true with no doors, and only a null page from the app returns false.
     */
    private boolean loadDoors() {
        this.doorItems.clear();
        if (ConnectionManager.isConnected()) {
            Logger.debug(TAG, "Fetching doors list...");
            AccessControlPage eventsPage = this.app.getAccessControlDoors();
            if (eventsPage == null) {
                return false;
            }
            Logger.info(TAG, "Doors Loaded: " + eventsPage.items.size());
            this.doorItems.addAll(eventsPage.items);
            // The system count is taken from each successful page; buildDoorRow and openItem read
            // it.
            if (this.systemsCount != eventsPage.systemCount) {
                this.systemsCount = eventsPage.systemCount;
            }
        }
        return true;
    }

    /**
     * Works like loadDoors but for requests and their system count. It runs on the loadData
     * worker, and also directly from onResume on the calling thread.
     */
    private boolean loadRequests() {
        this.requestItems.clear();
        if (ConnectionManager.isConnected()) {
            Logger.debug(TAG, "Fetching requests list...");
            AccessControlPage eventsPage = this.app.getAccessControlEvents();
            if (eventsPage == null) {
                return false;
            }
            Logger.info(TAG, "Requests Loaded: " + eventsPage.items.size());
            this.requestItems.addAll(eventsPage.items);
            if (this.requestsSystemsCount != eventsPage.systemCount) {
                this.requestsSystemsCount = eventsPage.systemCount;
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        // The loading overlay is hidden before the fragment leaves the screen; a running load can
        // still post its result to dataHandler.
        hideLoading(new View[0]);
        super.onPause();
        // Setting expiredNotified here lets onResume() show the expired notice again on its next
        // run, depending on the activity's snackbar.
        if (((MainSpinnerActivity) getActivity()).snackbar != null && ((MainSpinnerActivity) getActivity()).snackbar.isShown()) {
            this.expiredNotified = true;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final MenuItem searchMenuItem = menu.findItem(R.id.item_search);
        boolean filterVisible = false;
        // Search is shown only for doors and the filter only for events (mode 1). For any mode
        // other than doors, the filter icon is worked out on a worker thread because it calls
        // getSystemConfig, and the result is posted back to the UI thread.
        searchMenuItem.setVisible(this.mode == 0);
        final MenuItem filterMenuItem = menu.findItem(R.id.item_filter);
        // The filter icon is offered only in events mode, and search only for doors.
        if (!(this.mode == 0 || this.mode == 2)) {
            filterVisible = true;
        }
        filterMenuItem.setVisible(filterVisible);
        // For modes 1 and 2 the icon is still worked out on a worker thread, even though mode 2
        // keeps the item hidden.
        if (this.mode != 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean hasFiltersApplied = false;
                    if (ConnectionManager.isConnected()) {
                        AcEventFilter accessCtrlEventFilter = AcEventFilter.get();
                        // Filters count as applied only when connected, some states are selected,
                        // and the filter does not match the count of the system config items.
                        if (!accessCtrlEventFilter.getStatesString().isEmpty() && !accessCtrlEventFilter.matchesCount(AccessControlFragment.this.app.getSystemConfig().items)) {
                            hasFiltersApplied = true;
                        }
                    }
                    final boolean hasFiltersApplied2 = hasFiltersApplied;
                    AccessControlFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            filterMenuItem.setIcon(AccessControlFragment.this.getResources().getDrawable(hasFiltersApplied2 ? R.drawable.ic_filter_active : R.drawable.ic_filter));
                        }
                    });
                }
            }).start();
            // Returning here skips re-expanding search, which only exists for doors.
            return;
        }
        if (this.searchMode) {
            // After the menu is rebuilt in search mode, the search view is expanded again and its
            // text set to filterQuery without submitting it.
            searchMenuItem.expandActionView();
            this.searchView.setQuery(this.filterQuery, false);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        // The tapped item is looked up on a worker thread, and all view work is posted back to the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<EventItem> currentList;
                if (AccessControlFragment.this.searchMode) {
                    currentList = AccessControlFragment.this.searchResults;
                } else {
                    currentList = AccessControlFragment.this.visibleItems;
                }
                // position indexes the search results while searching and visibleItems otherwise,
                // matching whichever adapter is on screen.
                final EventItem item = currentList.get(position);
                if (item.title != null) {
                    AccessControlFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The loading overlay shows while openItem looks up the full item;
                            // openItem hides it again when the activity has a drawer layout.
                            AccessControlFragment.this.showLoading(new View[0]);
                            AccessControlFragment.this.openItem(item);
                        }
                    });
                } else {
                    // The last row is the "load more" placeholder; drop it and fetch the next page
                    AccessControlFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Taps on the placeholder are ignored while a load runs, so a page
                            // cannot be requested twice.
                            if (AccessControlFragment.this.loading) {
                                return;
                            }
                            // The placeholder is always the last element. With 75 events and pages
                            // of 30, the first load gives 30 items plus the placeholder; a tap
                            // removes it, moves to page 1 and appends 30 more plus a new
                            // placeholder; the next tap reaches 75 and adds none.
                            AccessControlFragment.this.visibleItems.remove(AccessControlFragment.this.visibleItems.size() - 1);
                            AccessControlFragment.this.adapter.notifyDataSetChanged();
                            AccessControlFragment.this.eventsPage = AccessControlFragment.this.eventsPage + 1;
                            AccessControlFragment.this.loadData(false);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fetches a fresh copy of the item by its title from the app; if that returns null an error
     * dialog names the item's summary, otherwise the item's fields go into a Bundle for the detail
     * screen.
     */
    private void openItem(EventItem item) {
        MainSpinnerActivity mainActivity = (MainSpinnerActivity) getActivity();
        if (mainActivity.hasDrawerLayout()) {
            // With a drawer layout, the drawers are closed for events and requests, and the
            // overlay shown by onListItemClick is hidden.
            if (this.mode != 0) {
                ((DrawerLayout) mainActivity.findViewById(R.id.drawer_layout)).closeDrawers();
            }
            hideLoading(new View[0]);
        }
        if (this.mode == 0) {
            EventItemGroup accessDoor = this.app.getAccessControlDoor(((EventItemGroup) item).title);
            if (accessDoor == null) {
                showErrorDialog(getString(R.string.accessControlDoorDisabledMessage, item.summary));
                return;
            }
            Bundle data = new Bundle();
            data.putSerializable("ITEM_ID", accessDoor.title);
            data.putSerializable("ITEM_NAME", accessDoor.subtitle);
            data.putSerializable("DOOR_TYPE", accessDoor.label);
            data.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", accessDoor.summary);
            data.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", accessDoor.details);
            data.putSerializable("DOOR_CATEGORY", accessDoor.groupItems);
            data.putSerializable("ITEM_COMMANDS", accessDoor.extraItems);
            data.putSerializable("ITEM_CAMERAS", accessDoor.items);
            // The door system count goes along with every detail screen so it can show or hide
            // system names the same way the list does.
            data.putSerializable("AccessControlSystemsCount", Integer.valueOf(this.systemsCount));
            startActivity(new Intent().putExtras(data).setAction("android.intent.action.VIEW").setClass(getActivity(), DoorDetailsActivity.class));
        } else if (this.mode == 1) {
            TimedEventItem accessEvent = this.app.getAccessControlEvent(item.title);
            if (accessEvent == null) {
                showErrorDialog(getString(R.string.accessControlEventDisabledMessage, item.summary));
                return;
            }
            Bundle data2 = new Bundle();
            data2.putSerializable("EVENT_ITEM_SOURCE", accessEvent.source);
            data2.putSerializable("EVENT_ITEM_SOURCE_ID", accessEvent.camera);
            data2.putSerializable("EVENT_ITEM_MESSAGE", accessEvent.message);
            data2.putSerializable("EVENT_ITEM_REASON", accessEvent.text);
            data2.putSerializable("EVENT_ITEM_TIMESTAMP", accessEvent.timestamp);
            data2.putSerializable("ITEM_ID", accessEvent.title);
            data2.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", accessEvent.summary);
            data2.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", accessEvent.details);
            data2.putSerializable("ITEM_COMMANDS", accessEvent.extraItems);
            data2.putSerializable("ITEM_CAMERAS", accessEvent.items);
            data2.putSerializable("AccessControlSystemsCount", Integer.valueOf(this.systemsCount));
            // Cardholder data is parsed only when the event carries a config item; otherwise the
            // key holds null.
            data2.putSerializable("EVENT_ITEM_CARDHOLDER_DATA", accessEvent.item != null ? parseCredentialHolder(accessEvent.item) : null);
            // With a drawer layout, the details replace the main content fragment instead of
            // starting a new activity.
            if (mainActivity.hasDrawerLayout()) {
                ((DrawerLayout) mainActivity.findViewById(R.id.drawer_layout)).closeDrawers();
                EventDetailsFragment eventDetails = new EventDetailsFragment();
                eventDetails.setArguments(data2);
                getFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, eventDetails).commit();
                return;
            }
            startActivity(new Intent().putExtras(data2).setAction("android.intent.action.VIEW").setClass(getActivity(), EventDetailsActivity.class));
        } else {
            TimedEventItem accessEvent2 = this.app.getAccessControlEvent(item.title);
            if (accessEvent2 == null) {
                showErrorDialog(getString(R.string.accessControlEventDisabledMessage, item.summary));
                return;
            }
            Bundle data3 = new Bundle();
            data3.putSerializable("EVENT_ITEM_SOURCE", accessEvent2.source);
            data3.putSerializable("EVENT_ITEM_SOURCE_ID", accessEvent2.camera);
            data3.putSerializable("EVENT_ITEM_MESSAGE", accessEvent2.message);
            data3.putSerializable("EVENT_ITEM_REASON", accessEvent2.text);
            data3.putSerializable("EVENT_ITEM_TIMESTAMP", accessEvent2.timestamp);
            data3.putSerializable("ITEM_ID", accessEvent2.title);
            // Requests also carry the title under EVENT_ID, in addition to ITEM_ID.
            data3.putSerializable("EVENT_ID", accessEvent2.title);
            data3.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM", accessEvent2.summary);
            data3.putSerializable("ITEM_ACCESS_CONTROL_SYSTEM_ID", accessEvent2.details);
            data3.putSerializable("ITEM_COMMANDS", accessEvent2.extraItems);
            data3.putSerializable("ITEM_CAMERAS", accessEvent2.items);
            data3.putSerializable("AccessControlSystemsCount", Integer.valueOf(this.systemsCount));
            data3.putSerializable("EVENT_ITEM_CARDHOLDER_DATA", accessEvent2.item != null ? parseCredentialHolder(accessEvent2.item) : null);
            if (mainActivity.hasDrawerLayout()) {
                ((DrawerLayout) mainActivity.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
                Fragment accessRequests = new AccessRequestFragment();
                accessRequests.setArguments(data3);
                getFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, accessRequests).commit();
                return;
            }
            startActivity(new Intent().putExtras(data3).setAction("android.intent.action.VIEW").setClass(getActivity(), AccessRequestDetailsActivity.class));
        }
    }

    /**
     * Builds a holder from the children of the event's config item. Name and picture are
     * overwritten by each child, so the last child wins, while role names from every child are
     * joined. For example, roles typed "Staff" and then "Guard" give "Staff, Guard".
     */
    private CredentialHolder parseCredentialHolder(ConfigItem item) {
        CredentialHolder credential = new CredentialHolder();
        List<ConfigItem> credentialItems = item.getChildren();
        if (credentialItems != null && credentialItems.size() > 0) {
            for (ConfigItem credentialItem : credentialItems) {
                credential.name = credentialItem.getProperty("AccessControlCredentialHolderName");
                credential.pictureData = credentialItem.getProperty("AccessControlCredentialHolderPictureData");
                List<ConfigItem> credentialDetails = credentialItem.getChildren();
                if (credentialDetails != null && credentialDetails.size() > 0) {
                    List<ConfigItem> roleItems = this.app.getChildrenList(credentialDetails, CredentialHolder.ROLES_KEY);
                    if (roleItems != null && roleItems.size() > 0) {
                        for (ConfigItem roleItem : roleItems) {
                            if (!credential.roleNames.isEmpty()) {
                                credential.roleNames += ", ";
                            }
                            credential.roleNames += roleItem.getType();
                        }
                    }
                    List<ConfigItem> credentialProperties = this.app.getChildrenList(credentialDetails, CredentialHolder.PROPERTIES_KEY);
                    if (credentialProperties != null && credentialProperties.size() > 0) {
                        // A later child with a non-empty property list replaces the earlier one
                        // rather than adding to it.
                        credential.properties = (ArrayList) credentialProperties;
                    }
                }
            }
        }
        return credential;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the filter item is handled here; all others go to the superclass.
        if (item.getItemId() != R.id.item_filter) {
            return super.onOptionsItemSelected(item);
        }
        // A running load is cancelled and its overlay hidden before the filter dialog opens.
        if (getLoadingLayout() != null && getLoadingLayout().isShowing()) {
            getLoadingLayout().hide();
            MainApplication.communicationChannel.cancelRequests(this.sdkListener);
        }
        openFiltersDialog();
        return true;
    }

    /**
     * Any earlier dialog with the same tag is removed in the same transaction, so only one filter
     * dialog exists. Request code 10 routes its result back to onActivityResult.
     */
    private void openFiltersDialog() {
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("filters_dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack((String) null);
        androidx.fragment.app.DialogFragment eventsFilterDialog = EventsFilterDialog.newInstance();
        eventsFilterDialog.setTargetFragment(this, 10);
        eventsFilterDialog.show(fragmentTransaction, "filters_dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result code of -1 for request 10 refreshes the menu, so the filter icon is recomputed,
        // and reloads the list from the first page.
        if (requestCode == 10 && resultCode == -1) {
            getActivity().invalidateOptionsMenu();
            loadData(true);
        }
    }

    /**
     * A clearing load resets the time anchor, the page index and the list, so the first page is
     * fetched again from the current moment.
     */
    private boolean loadEvents(boolean clearList) {
        if (clearList) {
            this.eventsFromTime = 0;
            this.eventsPage = 0;
            this.eventItems.clear();
        }
        if (ConnectionManager.isConnected()) {
            Logger.debug(TAG, "Fetching access ctrl events...");
            // The anchor is taken only when unset, so the pages of one list share it.
            if (this.eventsFromTime == 0) {
                this.eventsFromTime = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
            }
            if (this.systemConfig == null) {
                this.systemConfig = this.app.getSystemConfig();
            }
            AcEventFilter filter = AcEventFilter.get();
            // The current filter is saved with the system config items before the fetch that uses
            // it.
            if (filter != null && this.systemConfig != null) {
                filter.save(getActivity(), this.systemConfig.items);
            } else if (this.systemConfig == null || this.dataLoaded) {
                return false;
            }
            // Asks for up to 30 events for the current page, anchored at eventsFromTime.
            AccessControlPage eventsPage2 = this.app.getAccessControlEventPage(this.eventsFromTime, 30, this.eventsPage, filter);
            if (eventsPage2 == null) {
                return false;
            }
            Logger.info(TAG, "Events Loaded: " + eventsPage2.items.size());
            this.eventItems.addAll(eventsPage2.items);
            // For example, with a reported total of 75, 30 loaded items get a placeholder; once 75
            // are loaded, none is added.
            if (this.eventItems.size() < eventsPage2.total) {
                // Placeholder row that triggers loading of the next page
                this.eventItems.add(new TimedEventItem());
            }
            if (this.eventsSystemsCount != eventsPage2.systemCount) {
                this.eventsSystemsCount = eventsPage2.systemCount;
            }
        }
        return true;
    }

    /**
     * Switching modes points visibleItems at the mode's list, starts a clearing load, moves the
     * spinner to match and installs a new adapter over that list. The spinner update keeps it in
     * sync when the mode is changed from code, as in onResume and the snackbar action.
     */
    private void selectMode(int modeNum) {
        this.mode = modeNum;
        // The menu is rebuilt so search and filter visibility follow the new mode.
        getActivity().invalidateOptionsMenu();
        switch (modeNum) {
            case 0:
                this.visibleItems = this.doorItems;
                break;
            case 1:
                this.visibleItems = this.eventItems;
                break;
            case 2:
                this.visibleItems = this.requestItems;
                break;
        }
        loadData(true);
        this.eventsSelector.setSelection(modeNum);
        this.adapter = new AccessControlListAdapter(getActivity(), this.visibleItems);
        setListAdapter(this.adapter);
    }

    @Override
    protected void onLoaded() {
        if (getView() == null) {
            return;
        }
        TextView emptyMessageView = (TextView) getView().findViewById(16908292);
        StringBuilder message = new StringBuilder();
        // Offline the loaders also succeed, with an empty list: the no-connection text is shown.
        if (this.loadSucceeded && ConnectionManager.isConnected()) {
            switch (this.mode) {
                case 0:
                    message.append(getString(R.string.error_no_doors));
                    break;
                case 1:
                    message.append(getString(R.string.error_no_events));
                    break;
                case 2:
                    message.append(getString(R.string.error_no_access_request));
                    break;
            }
            message.append("\n");
            message.append(getString(R.string.swipe_to_refresh));
        } else if (ConnectionManager.isConnected()) {
            switch (this.mode) {
                case 0:
                    message.append(getString(R.string.error_text_doors));
                    break;
                case 1:
                    message.append(getString(R.string.error_text_events));
                    break;
                case 2:
                    message.append(getString(R.string.error_text_access_requests));
                    break;
            }
            message.append("\n");
            message.append(getString(R.string.swipe_to_refresh));
        } else {
            message.append(getString(R.string.error_text_NoConnection));
        }
        emptyMessageView.setText(message);
        getView().setBackgroundResource(R.drawable.tiled_background);
    }

    private void clearEmptyMessage() {
        // The empty text is blanked while a load runs, so an earlier message does not show over
        // the loading overlay.
        if (getView() != null) {
            ((TextView) getView().findViewById(16908292)).setText("");
        }
    }

    /**
     * Hides the spinner, divider, toolbar and video push item, then shows all doors in a new list
     * with its own adapter. That list is separate from doorItems, so filtering never changes the
     * main door list.
     */
    public void enterSearchMode() {
        if (!this.searchMode) {
            Logger.debug(TAG, "entering search mode");
            this.searchMode = true;
            if (this.videoPushItem != null) {
                this.videoPushItem.setVisible(false);
            }
            ((MainSpinnerActivity) getActivity()).hideToolbar();
            this.eventsSelector.setVisibility(8);
            getView().findViewById(R.id.divider).setVisibility(8);
            this.searchResults = new ArrayList();
            this.searchResults.addAll(this.doorItems);
            this.searchAdapter = new AccessControlListAdapter(getActivity(), this.searchResults);
            setListAdapter(this.searchAdapter);
            // Nested scrolling is turned off while searching; exitSearchMode turns it back on only
            // when there is no drawer layout.
            getListView().setNestedScrollingEnabled(false);
        }
    }

    /**
     * Restores the main adapter and the controls hidden by enterSearchMode; it does nothing if
     * search mode is not active.
     */
    public void exitSearchMode() {
        if (this.searchMode) {
            Logger.debug(TAG, "exiting search mode");
            this.searchMode = false;
            setListAdapter(this.adapter);
            setHasOptionsMenu(true);
            if (this.videoPushItem != null) {
                this.videoPushItem.setVisible(true);
            }
            ((MainSpinnerActivity) getActivity()).showToolbar();
            this.eventsSelector.setVisibility(0);
            getView().findViewById(R.id.divider).setVisibility(0);
            if (!((MainSpinnerActivity) getActivity()).hasDrawerLayout()) {
                getListView().setNestedScrollingEnabled(true);
            }
        }
    }

    /**
     * Built on the UI thread because callers may be on any thread; the overlay is hidden first so
     * the dialog is not covered by it.
     */
    public void showErrorDialog(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AccessControlFragment.this.hideLoading(new View[0]);
                AlertDialog.Builder dialogBuilder = DialogUtils.createAlertBuilder(AccessControlFragment.this.getActivity(), -1);
                dialogBuilder.setMessage(message);
                dialogBuilder.setPositiveButton(R.string.dlgSetBtn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button reloads the current mode from scratch.
                        AccessControlFragment.this.loadData(true);
                    }
                });
                final AlertDialog dialog = dialogBuilder.create();
                // The button color is set in onShow because the dialog's buttons exist only once
                // it is shown.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(-1).setTextColor(AccessControlFragment.this.getResources().getColor(R.color.colorAccent));
                    }
                });
                dialog.show();
            }
        });
    }

    static {
        // The default time zone is read once, when the class is loaded.
        defaultTimeZone = TimeZone.getDefault();
    }
}
