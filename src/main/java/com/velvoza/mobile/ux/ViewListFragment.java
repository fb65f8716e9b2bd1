/*
 * Shows the server's camera views as a list, lets the user choose which views appear, and offers a
 * search mode over views and cameras. loadViews fills a blocking queue from a background thread
 * and posts MSG_ADD_VIEWS, so the UI thread drains the queue into views and, through addViews,
 * into filteredViews. MSG_FINISHED then starts populateCameras, which builds the cameras set that
 * searches run against. Search mode swaps the list adapter for a SearchAdapter that shows either
 * recent queries or view and camera matches. A query of exactly "ptz" first runs checkCapabilities
 * in the background and resumes through MSG_CONTINUE_SEARCH. Selection mode lists all views with
 * check boxes, and saving stores the unchecked views as excluded on the current server and
 * rebuilds filteredViews.
 */
package com.velvoza.mobile.ux;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;
import com.velvoza.xpmobilesdk.communication.Command.ItemGroup;
import com.velvoza.xpmobilesdk.communication.Command.ResultItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * While browsing, the list shows filteredViews; in selection mode it shows views; in search mode
 * it shows SearchAdapter rows. Background threads replace cameras as a whole set instead of
 * editing the set a search may be reading.
 */
@SuppressLint("ValidFragment")
public class ViewListFragment extends LoadingFragment {
    /**
     * Message codes for uiHandler. They sit above 0 to 2, which the handler treats as one group
     * that only refreshes the empty-state text.
     */
    private static final int MSG_ADD_VIEWS = 100;
    private static final int MSG_FINISHED = 101;
    private static final int MSG_CONTINUE_SEARCH = 102;

    /**
     * True while the search action view is expanded. enterSearchMode and exitSearchMode check it,
     * so a repeated call does nothing.
     */
    private boolean searchMode = false;
    /**
     * True while the filter action mode shows check boxes. setSelectionMode writes it only at its
     * end, so inside that method it still holds the previous mode. That previous value decides
     * whether check states are saved or initialised.
     */
    private boolean selectionMode;
    /**
     * Last trimmed query from which a result was opened. onPrepareOptionsMenu puts it back into
     * the search box.
     */
    private String searchQuery;

    /**
     * View adapter when browsing the view tree.
     */
    private ViewItemAdapter viewAdapter;
    /**
     * View adapter when in search mode.
     */
    private SearchAdapter searchAdapter;
    /**
     * Cameras known to the search, deduplicated by id and name. It is null until populateCameras
     * first runs. Threads swap in a new set rather than adding to the current one, and volatile
     * makes the new reference visible to the UI thread.
     */
    private volatile HashSet<SearchItem> cameras = null;
    private SearchView searchView;
    /**
     * Set by addViews when the All Cameras view passes through it. populateCameras then reads
     * cameras from that one view instead of from every filtered view.
     */
    private boolean allCamerasShown = false;
    /**
     * True once checkCapabilities has set the PTZ flag on every camera. populateCameras resets it
     * because a freshly built set carries no flags.
     */
    private boolean capabilitiesLoaded = false;
    /**
     * Static, so it is shared by every instance of this fragment. It keeps loadViews from starting
     * a second loading thread. It is cleared in that thread's finally block, or when the fragment
     * becomes hidden.
     */
    static boolean viewsLoading;
    private Button retryButton = null;
    private MainApplication app = null;
    /**
     * Starts one below the current connection id. The first onResume of a visible fragment
     * therefore sees a difference and loads the views.
     */
    private long lastRefresh = ConnectionManager.getConnectionId() - 1;
    /**
     * Every row from the server in display order, title rows included. Selection mode shows this
     * list, so check positions index it directly.
     */
    private ArrayList<ViewDataItem> views = new ArrayList<>();
    /**
     * Title rows plus the views the current server includes. This is the list shown while
     * browsing.
     */
    private ArrayList<ViewDataItem> filteredViews = new ArrayList<>();
    private static final String logTag = "com.velvoza.mobile.ux.ak";
    /**
     * Keywords that restrict camera results in search. Index 0 alone also triggers the capability
     * check.
     */
    private final String[] filterKeywords = {"ptz", "audio", "ptt"};
    private String camerasLabel;
    private String cameraLabel;
    /**
     * Hand-off between the loading thread and the UI thread. The thread only adds to it, and
     * MSG_ADD_VIEWS drains it on the UI thread.
     */
    private LinkedBlockingQueue<ViewDataItem> pendingViews = new LinkedBlockingQueue<>();
    /**
     * Server-side name of the view that loadViews renames to the translated title and remembers in
     * allCamerasViewId.
     */
    private final String allCamerasTitle = "All Cameras";
    protected String allCamerasViewId = null;
    /**
     * Scroll state saved in onSaveInstanceState. The next onResume applies it once and then drops
     * it.
     */
    private Parcelable listState = null;
    /**
     * Action mode started by setSelectionMode(true). While it is non-null, leaving selection mode
     * releases the menu lock and finishes it.
     */
    private androidx.appcompat.view.ActionMode actionMode = null;

    /**
     * Built with no looper argument, so it runs on the thread that created the fragment. Each case
     * can therefore touch lists and adapters. onResume also registers it with ConnectionManager.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Codes 0, 1 and 2 all lead only to onLoaded, which refreshes the empty-list text.
                case 0:
                case 1:
                case 2:
                    onLoaded();
                    break;
                case MSG_ADD_VIEWS:
                    // The pending items are taken off the queue first: items the loading thread
                    // adds meanwhile wait for the next message instead of reaching views unshown.
                    ArrayList<ViewDataItem> added = new ArrayList<>();
                    pendingViews.drainTo(added);
                    // addViews runs on the drained batch only, so filteredViews grows by just the
                    // new items. views is extended in the same queue order, which keeps its
                    // indices equal to list rows.
                    addViews(added);
                    views.addAll(added);
                    viewAdapter.notifyDataSetChanged();
                    break;
                case MSG_FINISHED:
                    // Cameras are collected only when at least one row arrived. Either way the
                    // loading indicator is hidden.
                    if (views != null && views.size() > 0) {
                        populateCameras();
                    }
                    hideLoading(new View[]{searchView});
                    break;
                case MSG_CONTINUE_SEARCH:
                    // Reruns the text in the search box once checkCapabilities has finished, so
                    // the ptz filter now sees the flags.
                    search(searchView.getQuery().toString());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * An entry of the search list: a view, a camera, a recent query or a title.
     */
    private static class SearchItem {
        /**
         * Set by checkCapabilities. It stays false until then, and for items built from views,
         * titles or history.
         */
        private boolean ptzEnabled = false;

        /**
         * Used for titles and recent queries. The empty id is how onQueryTextSubmit tells these
         * rows apart from views and cameras.
         */
        public SearchItem(String name) {
            this.name = name;
            this.id = "";
        }

        public SearchItem(String name, String id) {
            this.name = name;
            this.id = id;
        }

        public String getName() {
            return name;
        }

        private String name;

        public String getId() {
            return id;
        }

        private String id;

        public boolean isPtz() {
            return ptzEnabled;
        }

        public void setPtz(boolean value) {
            ptzEnabled = value;
        }

        /**
         * Two items match when both id and name match; the ptz flag is ignored. A camera met again
         * in a second view therefore collapses into the existing entry of a HashSet or list check.
         */
        @Override
        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }

            if (other instanceof SearchItem) {
                SearchItem otherItem = (SearchItem) other;
                return id.equals(otherItem.getId()) && name.equals(otherItem.getName());
            } else {
                return false;
            }

        }

        /**
         * Uses only the id, which agrees with equals because equal items share their id. Items
         * with the same id and different names share a hash but stay distinct.
         */
        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    /**
     * Compares view items by name.
     */
    private static class ViewItemComparator implements Comparator {


        /**
         * Raw Comparator used by getViews. It casts both arguments to ViewDataItem and orders
         * names ignoring case, so "lobby" sorts before "Parking".
         */
        @Override
        public int compare(Object a, Object b) {
            return compareByName((ViewDataItem) a, (ViewDataItem) b);
        }

        public int compareByName(ViewDataItem a, ViewDataItem b) {
            return (a).getName().compareToIgnoreCase((b).getName());
        }
    }

    /**
     * Callback class for action view mode.
     */
    private final class FilterModeCallback implements androidx.appcompat.view.ActionMode.Callback {
        /**
         * Opening the filter mode locks the drawer open, when the activity has one, and fills the
         * mode's menu from filter_views_menu.
         */
        @Override
        public boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            mode.setTitle(ViewListFragment.this.getString(R.string.view_filter_mode));

            if (getActivity().findViewById(R.id.drawer_layout) != null) {
                DrawerLayout rootLayout = ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout));
                rootLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.filter_views_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu needs no update after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem item) {
            // Taps are forwarded to the fragment's own handler, where the save item calls
            // setSelectionMode(false) while selectionMode is still true.
            ViewListFragment.this.onOptionsItemSelected(item);
            return true;
        }

        @Override
        public void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
            if (getActivity().findViewById(R.id.drawer_layout) != null) {
                DrawerLayout rootLayout = ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout));
                rootLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
            // clearSelection clears selectionMode before calling setSelectionMode(false). Closing
            // the mode this way rebuilds the browsing list without storing check changes.
            clearSelection();
            ((MainSpinnerActivity) getActivity()).releaseMenuLock();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        app = (MainApplication) getActivity().getApplication();
        camerasLabel = getString(R.string.cameras);
        cameraLabel = getString(R.string.camera);
        setSelectionMode(false);

        if (getView() != null) {
            // Back first leaves selection mode, then search mode. Only when neither is active does
            // the key fall through to default handling.
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (selectionMode) {
                            clearSelection();
                            return true;
                        } else if (isSearchMode()) {
                            exitSearchMode();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_search, container, false);
        LoadingLayout loadingLayout = (LoadingLayout) view.findViewById(R.id.loading);
        setLoadingLayout(loadingLayout);
        retryButton = (Button) view.findViewById(R.id.view_list_retry_button);

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadViews returns at once while another load runs. clearEmptyState then blanks
                // the error text and hides the retry button until onLoaded sets them again.
                loadViews();
                clearEmptyState();
            }
        });

        return view;
    }

    /**
     * Wraps each history string in a SearchItem with an empty id and switches the adapter to
     * recent mode. It needs searchAdapter, which exists only after enterSearchMode.
     */
    protected void loadRecentSearches() {
        ArrayList<String> recentHistory = app.getSearchHistory();
        ArrayList<SearchItem> recentItems = new ArrayList<>();
        for (String i : recentHistory) {
            recentItems.add(new SearchItem(i));
        }
        searchAdapter.setRecentItems(recentItems);
    }

    /**
     * Executes the specified query.
     *
     * @param query Value to be searched for.
     */
    protected void search(String query) {
        // Lower-cases the query, gathers plain name matches for views and cameras, then applies at
        // most one leading keyword. For "ptz gate", the keyword ptz is followed by a space, so
        // filterText is "gate" and PTZ cameras whose names contain "gate" join the plain matches.
        // "gateptz" contains ptz but does not start with it, so only plain matches remain.
        String q = query.toLowerCase();

        // Only the exact query "ptz" checks the flags. If they are not loaded yet,
        // checkCapabilities starts its thread and this search returns without results;
        // MSG_CONTINUE_SEARCH runs it again later.
        if (q.equals(filterKeywords[0])) {
            checkCapabilities();
            if (!capabilitiesLoaded) {
                // Capabilities of all cameras not loaded yet. We schedule the loading and finish the search.
                return;
            }
        }

        ArrayList<SearchItem> viewResults = new ArrayList<>();
        addViewMatches(viewResults, q);
        ArrayList<SearchItem> cameraResults = new ArrayList<>();
        addCameraMatches(cameraResults, q, false);
        // keywordsFound counts keywords appearing anywhere in the query. foundKeyword is set only
        // for a keyword at the very start that is followed by nothing or by a space.
        int keywordsFound = 0;
        String foundKeyword = null;
        String filterText = q;

        // Look for keywords, e.g. "ptz", "audio"...
        for (int i = 0; i < filterKeywords.length; i++) {
            if (q.contains(filterKeywords[i])) {
                keywordsFound++;

                // For "audio", the whole query is the keyword and filterText becomes empty, which
                // every name contains, so every camera with a microphone matches. For "audio
                // lobby", filterText is "lobby". For "audiolobby", no filter keyword is set.
                if (q.startsWith(filterKeywords[i])) {
                    if (q.length() == filterKeywords[i].length()) {
                        foundKeyword = filterKeywords[i];
                        filterText = "";
                    } else if (q.charAt(filterKeywords[i].length()) == ' ') {
                        foundKeyword = filterKeywords[i];
                        filterText = q.substring(filterKeywords[i].length() + 1);
                    }
                }

                // The count only needs to tell one keyword from several, so scanning stops at the
                // second.
                if (keywordsFound > 1) {
                    break;
                }
            }
        }

        Logger.debug(logTag, "keywordsFound: " + keywordsFound);

        // Only the plain name matches are dropped; foundKeyword may still be set. For "ptz audio",
        // ptz leads and filterText is "audio", so PTZ cameras whose names contain "audio" are
        // still added below.
        if (keywordsFound > 1) {
            // Mixed searches, e.g. "ptz audio", are not allowed.
            cameraResults.clear();
        }

        // With three keywords, anything other than index 0 or 1 is index 2 and goes to
        // addPttCameras.
        if (foundKeyword != null) {
            if (foundKeyword.equals(filterKeywords[0])) {
                addCameraMatches(cameraResults, filterText, true);
            } else if (foundKeyword.equals(filterKeywords[1])) {
                addAudioCameras(cameraResults, filterText);
            } else {
                addPttCameras(cameraResults, filterText);
            }
        }

        // Both lists are sorted by name before the adapter lays them out, views first and then
        // cameras.
        sortResults(viewResults);
        sortResults(cameraResults);
        searchAdapter.setSearchResults(viewResults, cameraResults);
    }

    /**
     * Sorts in place by name, ignoring case. The size checks only skip lists that cannot be out of
     * order.
     */
    private void sortResults(ArrayList<SearchItem> list) {
        if (!list.isEmpty()) {
            if (list.size() > 1) {
                Collections.sort(list, new Comparator() {
                    @Override
                    public int compare(Object a, Object b) {
                        return compareByName((SearchItem) a, (SearchItem) b);
                    }

                    public int compareByName(SearchItem a, SearchItem b) {
                        return a.name.compareToIgnoreCase(b.name);
                    }
                });
            }
        }
    }

    /**
     * Adds cameras whose lower-cased name contains q, which search has already lower-cased. With
     * ptzonly set, only cameras flagged PTZ pass. The contains check keeps a camera already added
     * by the plain pass from appearing twice.
     */
    private void addCameraMatches(ArrayList<SearchItem> results, String q, boolean ptzonly) {
        if (cameras != null && !cameras.isEmpty()) {
            for (SearchItem s : cameras) {
                if (s.getName().toLowerCase().contains(q)) {
                    if (!ptzonly || s.isPtz()) {
                        if (!results.contains(s)) {
                            results.add(s);
                        }
                    }
                }
            }
        }
    }

    /**
     * Title rows are skipped. Each match becomes a SearchItem whose id is the view's value, which
     * openSearchResult uses to find the view again.
     */
    private void addViewMatches(ArrayList<SearchItem> results, String q) {
        if (views != null && !views.isEmpty()) {
            for (ViewDataItem s : views) {
                if (s.isViewType()) {
                    if (s.getName().toLowerCase().contains(q)) {
                        SearchItem toBeAdded = new SearchItem(s.getName(), s.getValue());
                        if (!results.contains(toBeAdded)) {
                            results.add(toBeAdded);
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same name test as addCameraMatches, but a camera qualifies only when the
     * application returns a microphone for its id.
     */
    private void addAudioCameras(ArrayList<SearchItem> results, String q) {
        if (cameras != null && !cameras.isEmpty()) {
            for (SearchItem s : cameras) {
                if (s.getName().toLowerCase().contains(q)) {
                    if (app.getMicrophone(s.getId()) != null) {
                        if (!results.contains(s)) {
                            results.add(s);
                        }
                    }
                }
            }
        }
    }

    /**
     * Works like addAudioCameras, with the application's speaker lookup as the test.
     */
    private void addPttCameras(ArrayList<SearchItem> results, String q) {
        if (cameras != null && !cameras.isEmpty()) {
            for (SearchItem s : cameras) {
                if (s.getName().toLowerCase().contains(q)) {
                    if (app.getSpeaker(s.getId()) != null) {
                        if (!results.contains(s)) {
                            results.add(s);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Declaring an options menu makes the framework call onCreateOptionsMenu, which is where
        // searchView is obtained.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Enter search mode and hide the toolbar.
     */
    public void enterSearchMode() {
        // A new SearchAdapter is made on every entry, so earlier results are dropped. It starts in
        // recent mode, filled from history, and onLoaded then sets the search-mode empty text.
        if (searchMode)
            return;

        Logger.debug(logTag, "entering search mode");
        searchMode = true;

        ((MainSpinnerActivity) getActivity()).hideToolbar();
        searchAdapter = new SearchAdapter(getActivity());
        loadRecentSearches();
        setListAdapter(searchAdapter);
        getListView().setNestedScrollingEnabled(false);
        onLoaded();
    }

    /**
     * Exit search mode after Back or Back arrow button is pressed in this mode.
     */
    public void exitSearchMode() {
        // Moves focus to the list layout, restores the browsing adapter and rebuilds the menu.
        // Nested scrolling comes back only when the activity has no drawer layout.
        if (!searchMode)
            return;

        Logger.debug(logTag, "exiting search mode");
        searchMode = false;

        View target = getView().findViewById(R.id.views_list_layout);
        target.requestFocus();

        setListAdapter(viewAdapter);
        onLoaded();

        getActivity().invalidateOptionsMenu();
        setHasOptionsMenu(true);
        ((MainSpinnerActivity) getActivity()).showToolbar();

        if (!((MainSpinnerActivity) getActivity()).hasDrawerLayout()) {
            getListView().setNestedScrollingEnabled(true);
        }
    }

    /**
     * Collect list of all cameras.
     */
    private void populateCameras() {
        // Runs on a background thread. If the session can list every camera, cameras becomes that
        // list. Otherwise it is the union of cameras in the All Cameras view, when that view is
        // shown, or in each filtered view. capabilitiesLoaded is reset because the new items carry
        // no PTZ flags.
        showLoading(new View[]{searchView});

        new Thread("Thread for populating the cameras") {
            public void run() {
                try {
                    // Replaced with an empty set first. Searches during the run therefore see no
                    // cameras, and addCamerasFromView copies and reassigns from this start.
                    cameras = new HashSet<>();

                    MainApplication.ConnectionSession session = app.getSession();
                    if (session != null) {
                        if (session.supportsAllViewsAndCameras()) {
                            ArrayList<ResultItem> camList = session.getCameraList();
                            if (camList != null) {
                                // Filled locally and assigned in one step, so readers see either
                                // the empty set or the complete list.
                                HashSet<SearchItem> found = new HashSet<>();
                                for (ResultItem item : camList) {
                                    found.add(new SearchItem(item.getItemName(), item.getItemId()));
                                }
                                cameras = found;
                            } else {
                                // With no camera list, onLoaded refreshes the empty-state text and
                                // cameras stays empty.
                                onLoaded();
                            }
                        } else {
                            if (filteredViews != null) {
                                if (allCamerasShown) {
                                    Logger.debug(logTag, "...Using All Cameras view");
                                    addCamerasFromView(allCamerasViewId);
                                } else {
                                    for (ViewDataItem item : filteredViews) {
                                        if (item.isViewType()) {
                                            Logger.debug(logTag, "...adding " + item.getName() + " " + item.getDescription());
                                            addCamerasFromView(item.getValue());
                                        }
                                    }
                                }
                            }
                        }
                    }

                    capabilitiesLoaded = false;
                    Logger.debug(logTag, "Done populating list of cameras! " + cameras.size() + " unique cameras found");
                } finally {
                    // The loading indicator is hidden even when fetching throws.
                    hideLoading(new View[]{searchView});
                }
            }
        }.start();
    }

    /**
     * Copies the current set, adds the cameras of one view and swaps the reference. A search
     * iterating the old set on the UI thread never sees it change. Cameras shared between views
     * collapse through SearchItem.equals.
     */
    private void addCamerasFromView(String viewId) {
        ResultItem[] myCams = app.fetchCameras(viewId);
        if (myCams != null) {
            HashSet<SearchItem> updated = new HashSet<>(cameras);
            for (ResultItem item : myCams) {
                updated.add(new SearchItem(item.getItemName(), item.getItemId()));
            }
            cameras = updated;
        }
    }

    private void checkCapabilities() {
        // Already loaded flags make this a no-op. search then continues at once with the existing
        // flags.
        if (capabilitiesLoaded) {
            return;
        }

        showLoading(new View[]{searchView});

        new Thread("Thread for checking camera capabilities") {
            public void run() {
                try {
                    // A null cameras set is treated as empty, so the check still completes and the
                    // search still reruns.
                    HashSet<SearchItem> checked = cameras != null ? cameras : new HashSet<SearchItem>();
                    for (SearchItem s : checked) {
                        HashMap<String, String> cameraProps = app.getServerProperties(s.getId());
                        // Reset first so a camera whose properties are missing ends up false. Only
                        // a PTZ value equal to "Yes", in any case, makes it true.
                        s.setPtz(false);
                        if (cameraProps != null) {
                            String ptz = cameraProps.get("PTZ");
                            if (ptz != null) {
                                s.setPtz("Yes".equalsIgnoreCase(ptz));
                            }
                        }
                    }

                    Logger.debug(logTag, "Done checking camera capabilities! " + checked.size() + " unique cameras checked");
                    // Set before posting the message, so the rerun search passes the check in
                    // search without starting another thread.
                    capabilitiesLoaded = true;
                    // Continue search once all camera capabilities have been figured out.
                    uiHandler.sendEmptyMessage(MSG_CONTINUE_SEARCH);
                } finally {
                    hideLoading(new View[]{searchView});
                }
            }
        }.start();
    }

    @Override
    protected void onLoaded() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getView() == null) {
                    return;
                }

                TextView emptyDisplay = ((TextView) getView().findViewById(android.R.id.empty));
                int textId;
                if (searchMode) {
                    textId = R.string.no_views_found;
                    retryButton.setVisibility(View.GONE);
                } else {
                    if (ConnectionManager.isConnected()) {
                        textId = R.string.unable_to_load_views;
                        retryButton.setVisibility(View.VISIBLE);
                    } else {
                        textId = R.string.error_text_NoConnection;
                        retryButton.setVisibility(View.GONE);
                    }
                }

                emptyDisplay.setText(textId);
                getView().setBackgroundResource(R.drawable.tiled_background);
            }
        });
    }

    /**
     * Clear any previous empty message
     */
    private void clearEmptyState() {
        if (getView() == null) {
            return;
        }

        ((TextView) getView().findViewById(android.R.id.empty)).setText("");
        // INVISIBLE keeps the button's space in the layout, unlike GONE.
        retryButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Load the camera views from the server.
     */
    protected void loadViews() {
        if (viewsLoading) {
            return;
        }

        views.clear();
        filteredViews.clear();
        pendingViews.clear();
        // Draining the now empty queue just makes the adapter redraw, so the cleared list shows at
        // once.
        uiHandler.sendEmptyMessage(MSG_ADD_VIEWS);

        // Before onActivityCreated app is null; the lists are still cleared but nothing is
        // fetched.
        if (app == null) {
            return;
        }

        final MainApplication.ConnectionSession session = app.getSession();

        if (ConnectionManager.isConnected() && session != null) {
            showLoading(new View[]{searchView});
            // Set on the calling thread before the loader starts, so a second call right after
            // this one returns at the top.
            viewsLoading = true;

            new Thread("Thread for populating the views") {
                public void run() {
                    try {
                        // Sessions without the all-views call walk the server's tree through
                        // getViews. The other branch reads grouped results from getCameraViews.
                        if (!session.supportsAllViewsAndCameras()) {
                            Collection<ViewDataItem> cameraViews = getViews("1926418B-893E-4AD6-A258-FB4A9AB57453");
                            if (!cameraViews.isEmpty()) {
                                pendingViews.add(new ViewDataItem(ViewDataItem.ViewDataType.TITLE_CAMERAS, getString(R.string.view_title_cameras)));

                                for (ViewDataItem item : cameraViews) {
                                    // Only the first view named All Cameras, ignoring case, is
                                    // renamed, and its translated copy is appended at the end of
                                    // cameraViews. The break ends the for-each right after the
                                    // collection changed, so its iterator is never advanced again.
                                    if (item.getName().equalsIgnoreCase(allCamerasTitle)) {
                                        cameraViews.remove(item);
                                        // Replace the English name with it translated equivalent
                                        cameraViews.add(new ViewDataItem(getString(R.string.view_title_allcameras), item.getDescription(), item.getValue(), item.getPosition()));
                                        // This is the All Cameras view
                                        allCamerasViewId = item.getValue();
                                        break;
                                    }
                                }

                                pendingViews.addAll(cameraViews);
                            }

                            Collection<ViewDataItem> privateViews = getViews("33E315DA-12B0-487C-988F-704FC9E09C70");
                            if (!privateViews.isEmpty()) {
                                pendingViews.add(new ViewDataItem(ViewDataItem.ViewDataType.TITLE_PRIVATE_VIEWS, getString(R.string.view_title_privateviews)));
                                pendingViews.addAll(privateViews);
                            }

                            Collection<ViewDataItem> publicViews = getViews("00000000-0000-0000-0000-000000000000");
                            if (!publicViews.isEmpty()) {
                                pendingViews.add(new ViewDataItem(ViewDataItem.ViewDataType.TITLE_PUBLIC_VIEWS, getString(R.string.view_title_publicviews)));
                                pendingViews.addAll(publicViews);
                            }

                            "Acme".equals("moi");
                        } else {
                            HashMap<String, ArrayList<ItemGroup>> viewItems = app.getCameraViews();
                            Iterator<ItemGroup> iterator;
                            ItemGroup item;
                            if (viewItems != null && viewItems.get("ALLCAMERAS_ID") != null) {
                                // Only the first group under ALLCAMERAS_ID is used. Its count
                                // feeds both the description and the fourth constructor argument,
                                // which onListItemClick reads back through getPosition.
                                ItemGroup myAllCamerasCameras = viewItems.get("ALLCAMERAS_ID").get(0);

                                pendingViews.add(new ViewDataItem(ViewDataItem.ViewDataType.TITLE_CAMERAS, getString(R.string.view_title_cameras)));
                                pendingViews.add(new ViewDataItem(getString(R.string.view_title_allcameras), formatCameraCount(myAllCamerasCameras), myAllCamerasCameras.getItemId(), myAllCamerasCameras.getCount()));
                            }

                            if (viewItems != null && viewItems.get("PRIVATE_VIEWS_ID") != null) {
                                pendingViews.add(new ViewDataItem(ViewDataItem.ViewDataType.TITLE_PRIVATE_VIEWS, getString(R.string.view_title_privateviews)));
                                ArrayList<ItemGroup> myViews = viewItems.get("PRIVATE_VIEWS_ID");
                                // Sorted in place by name, ignoring case, before being queued.
                                Collections.sort(myViews, new CameraItemComparator());
                                iterator = myViews.iterator();
                                while (iterator.hasNext()) {
                                    item = iterator.next();
                                    pendingViews.add(new ViewDataItem(item.getItemName(), formatCameraCount(item), item.getItemId(), item.getCount()));
                                }
                            }

                            if (viewItems != null && viewItems.get("PUBLIC_VIEWS_ID") != null) {
                                pendingViews.add(new ViewDataItem(ViewDataItem.ViewDataType.TITLE_PUBLIC_VIEWS, getString(R.string.view_title_publicviews)));
                                ArrayList<ItemGroup> myViews = viewItems.get("PUBLIC_VIEWS_ID");
                                Collections.sort(myViews, new CameraItemComparator());
                                iterator = myViews.iterator();
                                while (iterator.hasNext()) {
                                    item = iterator.next();
                                    pendingViews.add(new ViewDataItem(item.getItemName(), formatCameraCount(item), item.getItemId(), item.getCount()));
                                }
                            }

                            // With no data at all, onLoaded refreshes the empty text, and the
                            // finally block still posts the finishing messages.
                            if (viewItems == null) {
                                onLoaded();
                            }

                            "Acme".equals("moi");
                        }
                    } catch (Exception e) {
                        // Any failure is printed and loading still ends through the finally block.
                        e.printStackTrace();
                    } finally {
                        // Cleared whatever happened. The messages are posted only while the
                        // activity exists and is not finishing.
                        viewsLoading = false;
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            uiHandler.sendEmptyMessage(MSG_ADD_VIEWS);
                            uiHandler.sendEmptyMessage(MSG_FINISHED);
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Collects the views under the given parent id, recursing through groups, and returns them
     * sorted by name ignoring case.
     */
    protected Collection<ViewDataItem> getViews(String viewType) {
        ArrayList<ViewDataItem> allViews = new ArrayList<>();
        collectViews(viewType, allViews);
        Collections.sort(allViews, new ViewItemComparator());
        return allViews;
    }

    /**
     * Retrieve view items of the specified type.
     *
     * @param viewType Types include PRIVATE, PUBLIC, etc. as they are defined by the server.
     * @param list     Where to add items as they are collected from the server.
     */
    private void collectViews(String viewType, Collection<ViewDataItem> list) {
        // Items of type View become rows. Any other item is treated as a group, and its id is
        // fetched again, so the walk is depth-first. Each row posts MSG_ADD_VIEWS, which drains
        // whatever pendingViews holds at that moment, such as title rows and earlier groups.
        ResultItem[] myViews = app.fetchCameras(viewType);
        if (myViews != null) {
            for (ResultItem item : myViews) {
                if ("View".equals(item.getItemType())) {
                    String desc = formatCameraCount(item);
                    list.add(new ViewDataItem(item.getItemName(), desc, item.getItemId(), item.getCount()));
                    uiHandler.sendEmptyMessage(MSG_ADD_VIEWS);
                } else {
                    collectViews(item.getItemId(), list);
                }
            }
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (isSearchMode()) {
            if (SearchAdapter.isTitleRow(v)) {
                return;
            }

            openSearchResult(position);
        } else {

            if (ViewItemAdapter.isTitleRow(v)) {
                return;
            }

            if (selectionMode) {
                return;
            }

            // getViewList(false) is filteredViews, the list shown while browsing, so position
            // indexes it directly.
            final ViewDataItem item = getViewList(false).get(position);
            boolean useDrawer = getActivity().findViewById(R.id.drawer_layout) != null;

            if (item.getPosition() <= 1 && !useDrawer) {
                // Get the ID of the only one existing camera. We will open that camera then.
                Thread getCameraID = new Thread("Getting the camera ID") {
                    public void run() {
                        ResultItem[] camsInView = app.getCamerasForView(item.getValue());

                        if (camsInView != null && camsInView.length > 0) {
                            openCamera(camsInView[0], false);
                        }
                    }
                };

                getCameraID.start();
            } else {
                openView(item, false);
            }

        }


    }

    /**
     * Open a single camera in full screen.
     *
     * @param camera     Camera to open.
     * @param fromSearch Indicates whether we are invoking from a search.
     */
    protected void openCamera(ResultItem camera, boolean fromSearch) {
        // Stores a one-camera array on the application and starts FullScreenActivity. It passes
        // getTotal and getProgress under the width and height keys, a count of 1, index 0 and
        // whether the tap came from search.
        ResultItem[] cameras = new ResultItem[1];
        cameras[0] = camera;
        app.setCameras(cameras);
        Bundle extras = new Bundle();
        extras.putString("CameraName", camera.getItemName());
        extras.putString("CameraId", camera.getItemId());
        extras.putInt("CameraWidth", camera.getTotal());
        extras.putInt("CameraHeight", camera.getProgress());
        extras.putInt("CameraCount", 1);
        extras.putInt("CameraCurrent", 0);
        extras.putBoolean("InvokedFromSearch", fromSearch);
        startActivity(new Intent().setAction(Intent.ACTION_VIEW).setClass(getActivity(), FullScreenActivity.class).putExtras(extras));
    }

    private void openSearchResult(int position) {
        // Tapping a recent query copies it into the search box without submitting; SearchView then
        // reports the text change, which runs the search. Tapping a result stores the box text in
        // history. It then opens the matching view, or builds a ResultItem from the camera's id
        // and name and opens it full screen.
        final String query = searchAdapter.getSearchItem(position).getName();

        if (searchAdapter.isRecentMode()) {
            searchView.setQuery(query, false);
            app.addSearchHistory(query);
        } else {
            searchQuery = searchView.getQuery().toString().trim();
            if (searchQuery != null) {
                app.addSearchHistory(searchQuery);
            }

            // Uses the same row layout as getSearchItem: rows 1 through the view count are views,
            // and later rows are cameras.
            if (searchAdapter.isViewRow(position)) {
                final String viewValue = searchAdapter.getSearchItem(position).getId();

                for (ViewDataItem item : views) {
                    if (item.getValue() == viewValue) {
                        openView(item, true);
                        break;
                    }
                }
            } else {
                SearchItem i = searchAdapter.getSearchItem(position);
                ResultItem camera = new ResultItem(i.getId(), i.getName(), "", "");
                openCamera(camera, true);
            }
        }
    }

    private void openView(ViewDataItem clickedView, boolean zoomToFirst) {
        // With zoomToFirst, a two-slot array is sent with the clicked view at index 1 and index 0
        // left null. Otherwise every filtered row, titles included, is sent. When a drawer exists,
        // the view opens in a CanvasFragment2 and the array goes unused.
        ViewDataItem[] viewList = null;
        if (zoomToFirst) {
            viewList = new ViewDataItem[2];
            viewList[1] = clickedView;
        } else {
            viewList = new ViewDataItem[filteredViews.size()];
            viewList = filteredViews.toArray(viewList);
        }

        "Acme".equals("moi");

        boolean useDrawer = getActivity().findViewById(R.id.drawer_layout) != null;

        if (useDrawer) {
            ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
            CanvasFragment2 fragment = new CanvasFragment2(clickedView.getName(), clickedView.getValue(), clickedView.getPosition());
            getFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, fragment).commit();
        } else {
            startActivity(new Intent().setAction(Intent.ACTION_VIEW).setClass(getActivity(), CanvasSpinnerActivity.class).putExtra(Intent.EXTRA_UID, clickedView.getValue()).putExtra("ItemsArray", viewList));
        }
    }

    @Override
    public void onPause() {

        // uiHandler stops receiving ConnectionManager messages while paused. Any open selection is
        // cleared before the loading indicator is hidden.
        ConnectionManager.removeListener(uiHandler);
        if (isSelectionMode()) {
            clearSelection();
        }

        hideLoading(new View[]{searchView});
        super.onPause();
        ((MainSpinnerActivity) getActivity()).pauseConnectivity();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Outside search mode, the browsing adapter is rebuilt from filteredViews on each resume.
        if (!isSearchMode()) {
            setSelectionMode(false);
        }

        ConnectionManager.addListener(uiHandler);

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
        }
        listState = null;

        ((MainSpinnerActivity) getActivity()).resumeConnectivity();

        // The list is stale and a refresh has been requested - do it!
        if (isVisible() && lastRefresh != ConnectionManager.getConnectionId()) {
            lastRefresh = ConnectionManager.getConnectionId();
            loadViews();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Becoming visible loads views when no cameras are known and no load runs. Becoming hidden
        // cancels the requests of sdkListener and clears viewsLoading.
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (cameras == null || cameras.size() == 0) {
                if (!viewsLoading) {
                    loadViews();
                    clearEmptyState();
                }
            }
        }

        if (!isVisibleToUser) {
            if (viewsLoading) {
                MainApplication.communicationChannel.cancelRequests(sdkListener);
                viewsLoading = false;
            }
        }
    }

    protected String formatCameraCount(ResultItem item) {
        // Builds texts such as "1 camera" or "3 cameras". Only exactly 1 takes the singular label,
        // so 0 reads "0 cameras".
        int cams = item.getCount();
        String value = Integer.toString(cams) + " ";
        value += cams == 1 ? (cameraLabel) : (camerasLabel);
        return value;
    }

    private void clearSelection() {
        // Clearing the field first makes the setSelectionMode call below skip saving check states;
        // it only rebuilds the browsing list.
        selectionMode = false;
        setSelectionMode(false);
    }

    /**
     * Set/unset the view filter.
     *
     * @param enabled New filter mode.
     */
    public void setSelectionMode(boolean enabled) {
        // Leaving selection mode while it is on turns the unchecked view rows into the current
        // server's excluded ids, saves them through ServerStore and rebuilds filteredViews.
        // Entering needs the activity's menu lock, starts the action mode and shows views as a
        // multiple-choice list.
        if (!enabled) {
            // Save the list of excluded cameras.
            if (selectionMode) {
                SparseBooleanArray checkItems = getListView().getCheckedItemPositions();

                if (checkItems == null) {
                    DialogUtils.makeToastFromResource(getActivity(), R.string.error_no_selection_info, Toast.LENGTH_SHORT).show();
                } else {
                    List<String> excluded = new ArrayList<>();
                    // Only positions recorded in the SparseBooleanArray are examined. With views
                    // [title, A, B] and B unchecked, excluded holds B's value; title rows never
                    // enter it.
                    int len = checkItems.size();
                    for (int i = 0; i < len; i++) {
                        int key = checkItems.keyAt(i);

                        if (checkItems.valueAt(i) == false) {
                            if (views.get(key).isViewType()) {
                                excluded.add(views.get(key).getValue());
                            }
                        }
                    }

                    ServerInfo currentServer = ConnectionManager.getCurrentServer();
                    currentServer.setExcludedCameras(excluded);
                    ServerStore store = new ServerStore(getActivity());
                    store.saveServer(currentServer);
                    store.close();

                    // show filtered views
                    refreshFilteredViews();
                }
            }

            // enabled is false here, so the new adapter shows filteredViews without check boxes.
            getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
            viewAdapter = new ViewItemAdapter(getActivity(), R.id.title, getViewList(enabled), enabled);
            setListAdapter(viewAdapter);

            // Restore toolbar
            ((MainSpinnerActivity) getActivity()).showToolbar();

            // actionMode is non-null only when leaving a mode this method started. Finishing it
            // runs FilterModeCallback.onDestroyActionMode.
            if (actionMode != null) {
                ((MainSpinnerActivity) getActivity()).releaseMenuLock();
                actionMode.finish();
                actionMode = null;
            }
        } else {
            // If the activity's menu lock is already held, nothing changes and selectionMode stays
            // as it was.
            if (!((MainSpinnerActivity) getActivity()).tryAcquireMenuLock()) {
                return;
            }

            ((MainSpinnerActivity) getActivity()).hideToolbar();
            actionMode = ((MainSpinnerActivity) getActivity()).startSupportActionMode(new FilterModeCallback());
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            viewAdapter = new ViewItemAdapter(getActivity(), R.id.title, getViewList(enabled), enabled);
            setListAdapter(viewAdapter);
            // Initial check states are set only when coming from browsing, so entering again while
            // selecting keeps the user's marks. Index i is both a views index and a list row,
            // because this adapter shows views.
            if (!selectionMode) {
                final int count = views.size();
                for (int i = 0; i < count; i++) {
                    ViewDataItem item = views.get(i);
                    if (item.isViewType() && ConnectionManager.getCurrentServer().isCameraIncluded(item.getValue())) {
                        getListView().setItemChecked(i, true);
                    } else {
                        getListView().setItemChecked(i, false);
                    }
                }
            }
        }

        selectionMode = enabled;
        // invalidateViews redraws rows so check boxes follow the new choice mode.
        getListView().setItemsCanFocus(false);
        getListView().invalidateViews();
    }

    /**
     * Recomputes filteredViews from all of views under the new exclusions, then rebuilds cameras
     * from the result, which also clears the PTZ flags.
     */
    private void refreshFilteredViews() {
        filteredViews.clear();
        allCamerasShown = false;
        addViews(views);
        populateCameras();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * true returns views, every row for selection; false returns filteredViews for browsing.
     */
    private ArrayList<ViewDataItem> getViewList(boolean mode) {
        return (mode) ? views : filteredViews;
    }

    /**
     * Appends title rows and every view the current server includes to filteredViews; with no
     * current server, only titles pass. Meeting the All Cameras id sets allCamerasShown even if
     * that view is excluded. The menu is invalidated so the filter icon updates.
     */
    private void addViews(Collection<ViewDataItem> originalViews) {
        for (ViewDataItem view : originalViews) {
            if (allCamerasViewId != null && allCamerasViewId.equals(view.getValue())) {
                // Our internal "All cameras" view is added to the list
                allCamerasShown = true;
            }

            if (!view.isViewType()
                    || (ConnectionManager.getCurrentServer() != null &&
                    ConnectionManager.getCurrentServer().isCameraIncluded(view.getValue()))) {
                filteredViews.add(view);
            }
        }

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The scroll state goes both into the bundle and into listState, which onResume applies.
        super.onSaveInstanceState(outState);

        if (getView() != null) {
            listState = getListView().onSaveInstanceState();
            outState.putParcelable("listState", listState);
        }

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        // Skipped when the fragment is detached, since getResources needs an attached fragment.
        if (!isAdded()) {
            return;
        }

        MenuItem filterItem = menu.findItem(R.id.item_view_filter);

        // The active filter icon shows whenever the two lists differ in size, as when at least one
        // view is excluded.
        if (filteredViews.size() != views.size()) {
            filterItem.setIcon(getResources().getDrawable(R.drawable.ic_filter_active));
        } else {
            filterItem.setIcon(getResources().getDrawable(R.drawable.ic_filter));
        }

        // In search mode the search item is kept expanded and refilled with the last query from
        // which a result was opened.
        if (isSearchMode()) {
            MenuItem searchItem = menu.findItem(R.id.item_camerasearch);
            searchItem.expandActionView();
            if (searchQuery != null && !searchQuery.isEmpty()) {
                searchView.setQuery(searchQuery, false);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.viewtab_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.item_camerasearch);
        if (searchMenuItem != null) {
            searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchMenuItem);
        }

        if (searchView != null) {
            // Lets the expanded search box span the whole toolbar width.
            searchView.setMaxWidth(Integer.MAX_VALUE);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting opens the first row with a non-empty id, which skips titles and
                    // recent queries. If no such row exists, nothing opens.
                    Logger.debug(logTag, "OnQueryText submit: " + query);

                    for (int i = 0; i < searchAdapter.getCount(); i++) {
                        final SearchItem item = searchAdapter.getSearchItem(i);
                        if (!item.getId().isEmpty()) {
                            openSearchResult(i);
                            break;
                        }
                    }

                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // A non-empty query runs the search, and clearing the box goes back to the
                    // recent list. Returning false leaves SearchView its default handling.
                    Logger.debug(logTag, "==> Searching for: \"" + query.trim() + "\"");
                    if (query.length() > 0) {
                        search(query.trim());
                    } else {
                        loadRecentSearches();
                    }

                    return false;
                }
            });

            androidx.core.view.MenuItemCompat.setOnActionExpandListener(searchMenuItem, new androidx.core.view.MenuItemCompat.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Expanding the search item cancels a running load and hides the other menu
                    // items before the adapter is swapped.
                    if (getLoadingLayout() != null && getLoadingLayout().isShowing()) {
                        getLoadingLayout().hide();
                        MainApplication.communicationChannel.cancelRequests(sdkListener);
                    }
                    setMenuItemsVisible(menu, item, false);
                    enterSearchMode();
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    setMenuItemsVisible(menu, item, true);
                    exitSearchMode();
                    return true;

                }
            });
        }
    }

    /**
     * Sets every item except the given one to the requested visibility, so the search item itself
     * stays visible.
     */
    private void setMenuItemsVisible(Menu menu, MenuItem hideExceptMe, boolean visible) {
        int count = menu.size();
        for (int i = 0; i < count; i++) {
            final MenuItem item = menu.getItem(i);
            if (item != hideExceptMe) {
                item.setVisible(visible);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.item_view_filter:
                if (getLoadingLayout() != null && getLoadingLayout().isShowing()) {
                    getLoadingLayout().hide();
                    MainApplication.communicationChannel.cancelRequests(sdkListener);
                }
                setSelectionMode(true);
                break;

            case R.id.item_save_changes:
                setSelectionMode(false);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public boolean isSearchMode() {
        return searchMode;
    }

    /**
     * Adapter for search results. It allows the display of two
     * different lists: recent searches and search results.
     * The adapter gives out SearchItem objects.
     */
    private static class SearchAdapter extends BaseAdapter {
        /**
         * Chooses which list rows come from. Each setter flips it and notifies the list view.
         */
        private boolean recentMode = true;
        /**
         * Used for title strings and for the layout inflater.
         */
        private Context context;

        @Override
        public Object getItem(int position) {

            return getSearchItem(position);
        }

        /**
         * Recent (prior) searches.
         */
        private ArrayList<SearchItem> recentItems;

        /**
         * The results, i.e. matching items, from the last executed search.
         */
        private ArrayList<SearchItem> viewResults;

        private ArrayList<SearchItem> cameraResults;

        public SearchAdapter(Context context) {
            super();

            this.context = context;
        }

        /**
         * Sets the list of recent searches to be shown.
         *
         * @param recentItems Recent searches.
         */
        public void setRecentItems(ArrayList<SearchItem> recentItems) {
            this.recentItems = recentItems;
            this.recentMode = true;

            notifyDataSetChanged();
        }

        /**
         * Sets the results for the current search.
         *
         * @param viewResults   Matching views.
         * @param cameraResults Matching cameras.
         */
        public void setSearchResults(ArrayList<SearchItem> viewResults, ArrayList<SearchItem> cameraResults) {
            this.viewResults = viewResults;
            this.cameraResults = cameraResults;
            this.recentMode = false;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (recentMode) {
                return recentItems.size() + 1;
            }

            if (viewResults == null || cameraResults == null
                    || (viewResults.isEmpty() && cameraResults.isEmpty())) {
                return 0;
            }

            // Rows are views title, views, cameras title, cameras. With 2 views and 3 cameras the
            // count is 2 + 1 + 1 + 3 = 7.
            return viewResults.size() + 1 + 1 + cameraResults.size();
        }

        /**
         * Returns the nth search item.
         *
         * @param position 0-based index.
         * @return Items from the last search or the recent search history.
         */
        public SearchItem getSearchItem(int position) {
            // Title rows are created fresh with an empty id and a count in brackets, such as
            // "(3)". Every other row comes from the stored lists.
            if (recentMode) {
                if (position == 0) {
                    int count = recentItems.size();
                    return new SearchItem(context.getString(R.string.title_recent_history) + " (" + count + ")");
                }

                return recentItems.get(position - 1);
            }

            SearchItem result = null;

            if (position == 0) {
                return new SearchItem(context.getString(R.string.title_views) + " (" + viewResults.size() + ")");
            } else {
                // Skip the views title. Position is now an index into viewResults.
                position--;
            }

            if (position < viewResults.size()) {
                result = viewResults.get(position);
            } else {
                // Past the views, position 0 is the cameras title. With 2 views, list row 3 is
                // that title and row 4 becomes cameraResults index 0.
                position -= viewResults.size();
                if (position == 0) {
                    return new SearchItem(context.getString(R.string.view_title_cameras) + " (" + cameraResults.size() + ")");
                } else {
                    position--;
                }

                result = cameraResults.get(position);
            }

            return result;
        }

        /**
         * Decides by layout: only the title layout contains search_title_row.
         */
        public static boolean isTitleRow(View row) {
            return (row.findViewById(R.id.search_title_row) != null);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cameras title sits at viewResults.size() + 1, the same row getSearchItem maps
            // to it.
            boolean titleRow = (position == 0)
                    || (!recentMode && position == viewResults.size() + 1);

            // A recycled row of the other kind is dropped, so a title never reuses a result layout
            // and a result never reuses a title layout.
            if (convertView != null) {
                if (titleRow != isTitleRow(convertView)) {
                    convertView = null;
                }
            }

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (titleRow) {
                    convertView = vi.inflate(R.layout.search_title_row, null);
                } else {
                    convertView = vi.inflate(R.layout.search_result_row, null);
                }
            }

            String value = getSearchItem(position).getName();
            TextView textView = (TextView) convertView.findViewById(R.id.search_result);
            if (textView != null) {
                textView.setText(value);
            }

            return convertView;
        }

        public boolean isRecentMode() {
            return recentMode;
        }

        public boolean isViewRow(int position) {
            // View rows are positions 1 through viewResults.size(). Row 0 and everything after
            // the views are not view rows.
            return position > 0 && position <= viewResults.size();
        }

        /**
         * The position itself serves as the row id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Compares item groups by name.
     */
    private static class CameraItemComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            return compareByName((ItemGroup) a, (ItemGroup) b);
        }

        /**
         * Case-insensitive name order for the ItemGroup lists sorted in loadViews.
         */
        public int compareByName(ItemGroup a, ItemGroup b) {
            return a.getItemName().compareToIgnoreCase(b.getItemName());
        }
    }
}
