/*
 * Shows a paged, pull-to-refresh list of alarms fetched through the application object, with a
 * spinner that switches between my alarms and all alarms and a menu dialog for further filtering.
 * loadAlarms starts a worker thread that fetches up to 30 alarms and reports back to uiHandler as
 * message 100. That handler appends them to the alarms list, which the adapter shares, and adds a
 * load-more row when the page was full. Swiping a row toggles an acknowledge panel drawn by
 * AlarmItem.applyAcknowledgeState, and its button acknowledges the alarm on another thread.
 * Visible rows request thumbnails through ThumbnailLoader, tracked by request id and list
 * position, and the callbacks paint them into rows still on screen.
 */
package com.velvoza.mobile.ux;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvoza.mobile.AlarmFilter;
import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.AlarmStateEntry;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ThumbnailLoader;
import com.velvoza.xpmobilesdk.communication.ConfigItem;
import com.velvoza.xpmobilesdk.communication.ConnectivityStateReceiver;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements ThumbnailLoader.ThumbnailListener, so thumbnails requested in updateThumbnails arrive
 * in onThumbnailLoaded and onThumbnailFailed.
 */
@SuppressLint("ValidFragment")
public class AlarmsFragment extends LoadingFragment implements ThumbnailLoader.ThumbnailListener {

    /**
     * An instance whose alarmId is null is not an alarm but the load-more sentinel appended after
     * a full page; the adapter, the click handler and updateThumbnails all test alarmId for null
     * to tell the two apart.
     */
    public static class AlarmItem implements Comparable {
        public String message = "";
        /**
         * Whether this row's acknowledge panel is open; it is kept on the item rather than the
         * view so the adapter can redraw the panel when a recycled view is bound to this alarm.
         */
        public boolean swiped = false;
        public String category = "";
        public long timestamp = 0; // in milliseconds since January 1, 1970
        public String cameraId = "";
        public String assignedTo = "";
        public String description = "";
        /**
         * State code; getStateText maps it to a name through the "States" filter list, and the
         * swipe panel treats 1 as acknowledgeable and 4 as already acknowledged.
         */
        public int state = 0;
        public String stateText = "";
        public int priority = 0;
        public String priorityText = "";
        public String type = "";
        public String alarmId = "";
        public String source = "";
        public String sourceId = "";
        public ArrayList<ConfigItem> relatedCameras = new ArrayList<>();

        /**
         * Delegates to compareTimestamp; passing anything other than an AlarmItem throws
         * ClassCastException from the cast.
         */
        @Override
        public int compareTo(Object o) {
            return compareTimestamp((AlarmItem) o);
        }

        /**
         * Formats only the time part in the default locale's medium style, using the class-wide
         * timeZone; a new formatter is built on each call.
         */
        public String getTimeText() {
            DateFormat sdf = DateFormat.getTimeInstance(DateFormat.MEDIUM);
            sdf.setTimeZone(timeZone);

            Date resultdate = new Date(timestamp);
            return sdf.format(resultdate);
        }

        /**
         * Same as getTimeText, but for the date part.
         */
        public String getDateText() {
            DateFormat sdf = DateFormat.getDateInstance(DateFormat.MEDIUM);
            sdf.setTimeZone(timeZone);

            Date resultdate = new Date(timestamp);
            return sdf.format(resultdate);
        }

        /**
         * Joins every field into one multi-line string, with the time before the date.
         */
        @Override
        public String toString() {
            return getTimeText() + " " + getDateText()
                    + ": " + category + ' '
                    + '{' + cameraId+'}' + ' '
                    + message + "\r\n"
                    + "assigned to:" + assignedTo + ", "
                    + "state:" + state + ", "
                    + "type:" + type + "\r\n"
                    + "description: " + description
                    + "sourceId: " + sourceId
                    + "swipeState: " + swiped
                    + "\r\nrelatedCameras:" + relatedCameras.toString();
        }

        /**
         * Returns -1 when this alarm is newer than b, so an ascending sort puts newer alarms
         * first. Example: this.timestamp 200 and b.timestamp 100 give diff -100, which returns -1.
         * Only the sign of the difference is returned, so it is never narrowed to an int.
         */
        public int compareTimestamp(AlarmItem b) {
            long diff = (b.timestamp - timestamp);
            if (diff < 0) return -1;
            if (diff > 0) return 1;
            return 0;
        }

        /**
         * Any value outside 1 to 5 falls through the switch and leaves the row as it was, and the
         * same view is returned. Every lookup is made inside the given row, so it must be inflated
         * from the alarm row layout; otherwise a lookup returns null and the first setter throws.
         */
        public static View applyAcknowledgeState(View view, int acknowledgeState, Context context) {
            View acknowledgeLayout = view.findViewById(R.id.acknowledge_alarm_layout);
            View acknowledgeButton = view.findViewById(R.id.acknowledge_button);
            View view_filler = view.findViewById(R.id.view_filler);
            ImageView check_iv = view.findViewById(R.id.check_iv);
            TextView text_for_swipe = view.findViewById(R.id.textForSwipe);
            switch (acknowledgeState) {
                //show acknowledge button
                case 1:
                    acknowledgeLayout.setBackgroundColor(Color.parseColor("#009CDE"));
                    acknowledgeButton.setVisibility(View.VISIBLE);
                    view_filler.setVisibility(View.VISIBLE);
                    check_iv.setVisibility(View.GONE);
                    text_for_swipe.setVisibility(View.GONE);
                    break;
                //show already acknowledged text
                case 2:
                    acknowledgeLayout.setBackgroundColor(Color.parseColor("#009CDE"));
                    acknowledgeButton.setVisibility(View.GONE);
                    view_filler.setVisibility(View.GONE);
                    view.findViewById(R.id.check_iv).setVisibility(View.VISIBLE);
                    check_iv.setImageResource(R.drawable.checkmark_alarm);
                    text_for_swipe.setVisibility(View.VISIBLE);
                    text_for_swipe.setText(context.getResources().getString(R.string.alarm_already_acknowledged));
                    break;
                //show acknowledge successful text
                case 3:
                    acknowledgeLayout.setBackgroundColor(Color.parseColor("#009CDE"));
                    acknowledgeButton.setVisibility(View.GONE);
                    view_filler.setVisibility(View.GONE);
                    check_iv.setVisibility(View.VISIBLE);
                    check_iv.setImageResource(R.drawable.checkmark_alarm);
                    text_for_swipe.setVisibility(View.VISIBLE);
                    text_for_swipe.setText(context.getResources().getString(R.string.alarm_is_acknowledged));
                    break;
                //acknowledge operation failed
                case 4:
                    acknowledgeLayout.setBackgroundColor(Color.parseColor("#363636"));
                    acknowledgeButton.setVisibility(View.GONE);
                    view_filler.setVisibility(View.GONE);
                    check_iv.setVisibility(View.VISIBLE);
                    check_iv.setImageResource(R.drawable.warning);
                    text_for_swipe.setVisibility(View.VISIBLE);
                    text_for_swipe.setText(context.getResources().getString(R.string.acknowledged_failed));
                    break;
                //cannot acknowledge alarm
                case 5:
                    acknowledgeLayout.setBackgroundColor(Color.parseColor("#363636"));
                    acknowledgeButton.setVisibility(View.GONE);
                    view_filler.setVisibility(View.GONE);
                    check_iv.setVisibility(View.VISIBLE);
                    check_iv.setImageResource(R.drawable.warning);
                    text_for_swipe.setVisibility(View.VISIBLE);
                    text_for_swipe.setText(context.getResources().getString(R.string.acknowledged_cannot));
                    break;
            }
            return view;
        }
    }

    /**
     * Scroll position captured by onSaveInstanceState; a non-null value in onResume restores the
     * position and triggers a reload, and is then cleared.
     */
    private Parcelable listState = null;
    /**
     * The same list instance is handed to AlarmListAdapter, so each add, remove or clear here
     * shows in the list after notifyDataSetChanged. It may end with the load-more sentinel.
     */
    private List<AlarmItem> alarms = new ArrayList<>();
    private final static String logTag = "e";
    private AlarmListAdapter adapter;
    private ThumbnailLoader thumbnailLoader;

    /**
     * Alarm to open once the fragment resumes with a live connection; it is set from outside
     * through setPendingAlarmId.
     */
    private String pendingAlarmId;

    /**
     * Static and read once, so every AlarmItem formats in the zone that was the default when the
     * class loaded; later changes to the device zone are not picked up.
     */
    private static TimeZone timeZone = TimeZone.getDefault();
    /**
     * True while a page fetch is in flight. loadAlarms returns at once while it is set, and it is
     * cleared by message 100 or when the fragment becomes hidden.
     */
    private volatile boolean loading;
    private MainApplication application;
    private long pageTimestamp = ConnectionManager.getConnectionId() - 1;

    /**
     * Maps thumbnail request ids to the list position that asked for them. Entries are removed
     * when the thumbnail arrives or fails, and the whole map is cleared when the first page is
     * reloaded.
     */
    private Map<Long, Integer> thumbnailPositions = new HashMap<>();

    private SwipeRefreshLayout swipeRefreshLayout = null;
    /**
     * Set by pull-to-refresh, so that message 100 stops the refresh indicator.
     */
    private boolean refreshRequested = false;
    private boolean hasPendingUpdate = false;

    /**
     * Filter categories by name, each a list of state entries; the "States" list also supplies the
     * state names shown in rows. Filled from the application's cache or loaded through it.
     */
    private Map<String, List<AlarmStateEntry>> filterSettings = null;
    private MenuItem filterMenuItem = null;
    private TextView emptyView = null;
    private Spinner filterSpinner = null;
    private boolean reachedEnd = false; // True when reached end of alarm list


    /**
     * Becoming visible reloads the first page, which does nothing while a fetch is running.
     * Becoming hidden cancels outstanding requests and clears loading, so the next visit can fetch
     * again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            loadAlarms(0);
        } else {
            if (loading) {
                MainApplication.communicationChannel.cancelRequests(sdkListener);
                loading = false;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required for onCreateOptionsMenu and onPrepareOptionsMenu to be called, which puts the
        // filter item in the menu.
        setHasOptionsMenu(true);

        // Registers this fragment for thumbnail callbacks before any row can request a thumbnail.
        thumbnailLoader = new ThumbnailLoader(getActivity());
        thumbnailLoader.addListener(this);
        application = (MainApplication)getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View resultView = inflater.inflate(R.layout.alarms_list_layout, container, false);
        setLoadingLayout((LoadingLayout)resultView.findViewById(R.id.loading));

        filterSpinner = resultView.findViewById(R.id.my_alarms_selector);
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.spinner_text_view, getResources().getStringArray(R.array.my_alarms_selector)
        );
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_drop_down_view);
        filterSpinner.setAdapter(spinnerArrayAdapter);

        // Spinner position 0 means my alarms only and position 1 means all alarms; without a
        // filter instance the first entry is selected.
        if (AlarmFilter.getInstance() != null)
            filterSpinner.setSelection(AlarmFilter.getInstance().getMyAlarmsOnly() ? 0 : 1);
        else
            filterSpinner.setSelection(0);
        // A selection closes an unlocked loading overlay and cancels its requests. After 300 ms it
        // stores the choice in the filter, saves it, clears cached files and reloads the first
        // page. The overlay lock is always released here, so later selections can cancel.
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                if (!isVisible())
                    return;
                if ((getLoadingLayout() != null) && getLoadingLayout().isShowing() && !isLoadingLocked()) {
                    finishLoading();
                    MainApplication.communicationChannel.cancelRequests(sdkListener);
                }
                setLoadingLocked(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AlarmFilter filter = AlarmFilter.getInstance();
                        startLoading();
                        // Position 0 turns my-alarms-only on, position 1 turns it off.
                        boolean isChecked = (position == 0);

                        if (filter != null) {
                            filter.setMyAlarmsOnly(isChecked);
                            if (isVisible())
                                filter.save(getActivity(), filterSettings);
                            application.clearCachedFiles();
                        }

                        // isVisible is checked again because the fragment may have been hidden
                        // during the 300 ms delay.
                        if (isVisible())
                            loadAlarms(0);
                        // If loadAlarms returned without starting a fetch, for example when
                        // disconnected, loading is still false, and the overlay started above is
                        // closed here.
                        if (!loading)
                            finishLoading();
                    }
                }, 300);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                getLoadingLayout().isShowing();
            }
        });

        // Pull-to-refresh sets refreshRequested, reloads the first page, stops the indicator and
        // blanks the empty text; message 100 clears the refreshing state again once the page
        // arrives.
        swipeRefreshLayout = (SwipeRefreshLayout)resultView.findViewById(R.id.alarmsRefreshLayout);
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Logger.debug(logTag, "Refresh alarms...");
                    refreshRequested = true;
                    loadAlarms(0);
                    swipeRefreshLayout.setRefreshing(false);
                    clearEmptyText();
                }
            });
        }
        // The list is looked up inside the refresh layout, so the layout must nest
        // android.R.id.list within alarmsRefreshLayout.
        ListView listView = (ListView)swipeRefreshLayout.findViewById(android.R.id.list);

        // A swipe toggles the row's acknowledge panel, and at most one panel stays open: opening
        // another row first closes the previous one and clears its swiped flag. The panel follows
        // the alarm state: 1 offers the button, 4 shows already acknowledged, and any other state
        // shows cannot acknowledge.
        SwipeToDismissTouchListener onTouchListener = new SwipeToDismissTouchListener(
                listView,
                new SwipeToDismissTouchListener.DismissCallbacks() {
                    // Position of the row whose panel is open, or -1 when none is.
                    private int previousPosition = -1;

                    @Override
                    public boolean canDismiss(int position) {
                        return true;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        for (int position : reverseSortedPositions) {
                            View childView = getItemView(listView, position);
                            if (childView != null) {
                                // The bound check covers a list that has shrunk since the panel
                                // was opened, such as after a reload.
                                if (previousPosition >= 0 && previousPosition != position && previousPosition < listView.getAdapter().getCount()) {
                                    View v = getItemView(listView, previousPosition);
                                    v.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.GONE);
                                    alarms.get(previousPosition).swiped = false;
                                }
                                if (childView.findViewById(R.id.acknowledge_alarm_layout).getVisibility() == View.VISIBLE) {
                                    childView.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.GONE);
                                    alarms.get(position).swiped = false;
                                    previousPosition = -1;
                                } else {
                                    childView.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.VISIBLE);
                                    if (alarms.get(position).state == 1) {
                                        AlarmItem.applyAcknowledgeState(childView, 1, getActivity());
                                    } else if (alarms.get(position).state == 4) {
                                        AlarmItem.applyAcknowledgeState(childView, 2, getActivity());
                                    } else {
                                        AlarmItem.applyAcknowledgeState(childView, 5, getActivity());
                                    }
                                    alarms.get(position).swiped = true;
                                    previousPosition = position;
                                }
                            }
                        }
                    }

                    // For a visible position, converts the list position to a child index.
                    // Example: first visible 10 and position 12 give child 2. For an off-screen
                    // position a fresh row is built through the adapter, so changes to it are not
                    // shown, but the swiped flag set alongside lets getView redraw the panel
                    // later.
                    private View getItemView(ListView listView, int position) {
                        final int first = listView.getFirstVisiblePosition();
                        final int last = first + listView.getChildCount() - 1;

                        return (position >= first && position <= last) ?
                                listView.getChildAt(position - first) :
                                listView.getAdapter().getView(position, null, listView);
                    }

                }, swipeRefreshLayout);

        // The adapter also attaches this listener to each row's undo arrow and swipe text, so
        // swipes that start on those inner views are still tracked.
        listView.setOnTouchListener(onTouchListener);
        adapter = new AlarmListAdapter(getActivity(), R.id.title, alarms, onTouchListener);

        setListAdapter(adapter);

        return resultView;
    }

    /**
     * Runs each time the menu is prepared; it keeps a handle on the filter item for startLoading
     * and finishLoading and refreshes its icon.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        filterMenuItem = menu.findItem(R.id.item_view_filter);
        updateFilterIcon(filterMenuItem);
    }

    /**
     * Shows the active icon only when connected and visible, the filter has a priority or state
     * selection, and matchesCount reports false for the current filterSettings. Otherwise it shows
     * the plain icon.
     */
    private void updateFilterIcon(MenuItem menuItem) {
        boolean active = false;
        if( ConnectionManager.isConnected() && isVisible() ) {
            AlarmFilter filter = AlarmFilter.getInstance();
            if( ( ! filter.getPrioritiesString().isEmpty() || ! filter.getStatesString().isEmpty() ) && ! filter.matchesCount(filterSettings) ) {
                active = true;
            }
        }
        menuItem.setIcon(getResources().getDrawable(active ? R.drawable.ic_filter_active : R.drawable.ic_filter ));

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.alarmstab_menu, menu);
    }


    /**
     * Before the dialog opens, any running load overlay is closed and its requests are cancelled,
     * so a fetch cannot finish underneath the dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.item_view_filter:
                if( (getLoadingLayout() != null) && getLoadingLayout().isShowing() ) {
                    finishLoading();
                    MainApplication.communicationChannel.cancelRequests(sdkListener);
                }
                openFilterDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * filterSettings is filled by the fetch threads and by the task posted after a page. Before
     * either has run there is nothing to show, so a toast is shown instead.
     */
    private void openFilterDialog() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (filterSettings == null || filterSettings.size() < 1) {
                    DialogUtils.makeToast(getActivity(), "Failed to load filter settings", Toast.LENGTH_SHORT).show();
                    return;
                }
                showFilterDialog();
            }
        });
    }

    /**
     * Removes any dialog still tagged filters_dialog, so at most one is shown, and puts the
     * transaction on the back stack. Target request code 10 pairs with the check in
     * onActivityResult.
     */
    private void showFilterDialog() {
        final androidx.fragment.app.FragmentTransaction ft = getFragmentManager().beginTransaction();

        Fragment fragmentDialog = getFragmentManager().findFragmentByTag("filters_dialog");
        if (fragmentDialog != null) {
            ft.remove(fragmentDialog);
        }
        ft.addToBackStack((String) null);

        // Create and show the dialog.
        androidx.fragment.app.DialogFragment newFragment = AlarmFilterDialog.newInstance();
        newFragment.setTargetFragment(this,10);
        newFragment.show(ft, "filters_dialog");
    }


    /**
     * Reloads the first page when the filter dialog, targeted with code 10, returns RESULT_OK;
     * other codes and results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (10): {
                if (resultCode == Activity.RESULT_OK) {
                    loadAlarms(0);
                }
                break;
            }
        }
    }



    /**
     * Registers uiHandler again with the listeners it left in onPause. With a live connection, a
     * saved list state restores the scroll position and reloads, and a pending alarm id is fetched
     * and opened once, then cleared. Without one, the app returns to the server list.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Lets a tap open an alarm straight away after resuming, without waiting for the 500 ms
        // reset.
        itemOpening = false;
        ConnectionManager.addListener(uiHandler);
        ConnectivityStateReceiver.addHandler(uiHandler);
        manager.resume(getActivity());
        if (manager.isOnlineAndConnected()) {
            if (listState != null) {
                getListView().onRestoreInstanceState(listState);
                if (isVisible())
                    loadAlarms(0);
            }
            listState = null;

            ((MainSpinnerActivity)getActivity()).resumeConnectivity();
            if (pendingAlarmId != null) {
                loadAlarmDetails(pendingAlarmId);
                pendingAlarmId = null;
            }
        } else {
            manager.returnToServerList();
        }
    }

    /**
     * Undoes the registrations made in onResume.
     */
    @Override
    public void onPause() {
        finishLoading();
        ConnectionManager.removeListener(uiHandler);
        ConnectivityStateReceiver.removeHandler(uiHandler);
        manager.pause();
        super.onPause();
        // Called directly so that listState holds the current scroll position; onResume needs a
        // non-null listState to restore it and reload.
        onSaveInstanceState(new Bundle());
        ((MainSpinnerActivity)getActivity()).pauseConnectivity();
    }

    /**
     * reachedEnd, set by an empty page, takes priority and gives the unable-to-load text. A
     * connected state gives the retrieval error, and otherwise the no-connection text is used. The
     * empty view is looked up once and cached.
     */
    @Override
    protected void showEmptyText() {
        View v = getView();
        if(v == null) return;

        if( emptyView == null ) {
            emptyView = v.findViewById(android.R.id.empty);
        }

        StringBuilder text = new StringBuilder();
        if( reachedEnd ) {
            text.append(getString(R.string.error_unable_to_load_alarms));
            text.append("\n");
            text.append(getString(R.string.swipe_to_refresh));
        }
        else if( ConnectionManager.isConnected() ) {
            text.append(getString(R.string.error_retrieving_alarms));
            text.append("\n");
            text.append(getString(R.string.swipe_to_refresh));
        }
        else {
            text.append(getString(R.string.error_text_NoConnection));
        }
        emptyView.setText(text);
        v.setBackgroundResource(R.drawable.tiled_background);
    }

    /**
     * Blanks the empty-view text when a load or refresh starts.
     */
    private void clearEmptyText()
    {
        View v = getView();
        if(v == null) return;
        if( emptyView == null ) {
            emptyView = v.findViewById(android.R.id.empty);
        }

        emptyView.setText("");
    }

    /**
     * Stores the scroll state both in the bundle and in listState; it is skipped when there is no
     * view to read it from.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getView() != null) {
            listState = getListView().onSaveInstanceState();
            outState.putParcelable("AlarmsState", listState);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // if orientation changed, go through visible views and request thumbnails
        updateThumbnails();
    }

    /**
     * Handles results on the UI thread. Codes 0 to 2 are accepted and ignored. Code 100 carries a
     * page from loadAlarms, null when the fetch failed or was skipped. Code 101 carries an alarm
     * from loadAlarmDetails, null when it could not be fetched.
     */
    private final Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                case 1:
                case 2:
                    break;
                case 100: {
                    finishLoading();
                    List<AlarmItem> alarms = (List<AlarmItem>)msg.obj;
                    if( alarms != null ) {
                        AlarmsFragment.this.alarms.addAll(alarms);

                        // A full page of 30, the same size passed to getAlarms, means more may
                        // exist. Example: 30 alarms plus the sentinel make 31 entries.
                        if( alarms.size() >= 30 ) {
                            // add the Load More Alarms button
                            AlarmItem moreAlarmsButton = new AlarmItem();
                            moreAlarmsButton.alarmId = null;
                            AlarmsFragment.this.alarms.add(moreAlarmsButton);
                        }
                    }
                    // A null page marks a failed fetch with reachedEnd false, so the message
                    // depends on the connection; an empty page sets reachedEnd, which shows the
                    // unable-to-load text.
                    if( alarms == null ) {
                        reachedEnd = false;
                        showEmptyText();
                    }
                    else if( alarms.size() == 0 ) {
                        reachedEnd = true;
                        showEmptyText();
                    }

                    if( refreshRequested ) {
                        if( swipeRefreshLayout != null ) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        refreshRequested = false;
                    }

                    AlarmsFragment.this.adapter.notifyDataSetChanged();
                    loading = false;

                    // getListView can throw IllegalStateException if the view is gone when the
                    // message arrives; the scroll listener is then left unset.
                    ListView lv = null;
                    try {
                        lv = getListView();
                    }
                    catch( IllegalStateException ex ) {}
                    if( lv != null ) {
                        // Pull-to-refresh is enabled only while the first row is shown with its
                        // top at 0, so pulling down mid-list scrolls instead of refreshing. Each
                        // page replaces this listener.
                        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScroll(AbsListView view, int firstVisible,
                                                 int visibleCount, int totalCount) {
                                if (view == null || view.getChildCount() < 1) {
                                    swipeRefreshLayout.setEnabled(true);
                                    return;
                                }

                                if (firstVisible == 0 && view.getChildAt(0).getTop() == 0) {
                                    swipeRefreshLayout.setEnabled(true);
                                }
                                else {
                                    swipeRefreshLayout.setEnabled(false);
                                }
                            }

                            @Override
                            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                                // Thumbnails are requested only once scrolling stops, not for
                                // every row flung past.
                                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                                    updateThumbnails();
                            }
                        });
                    }

                    // Runs 200 ms later on this handler: it requests thumbnails for the rows then
                    // visible and refreshes filterSettings from the application cache, or loads
                    // it.
                    if (alarms != null) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                updateThumbnails();

                                if (application.getAlarmFilters() != null && !application.getAlarmFilters().isEmpty()) {
                                    filterSettings = application.getAlarmFilters();
                                } else {
                                    filterSettings = application.loadAlarmFilters();
                                }
                            }
                        }, 200);
                    }
                    break;
                }
                // Releases the lock set by loadAlarmDetails, then opens the alarm; a null alarm
                // reaches openAlarm's toast branch.
                case 101: {
                    finishLoading();
                    setLoadingLocked(false);
                    AlarmItem alarmItem = (AlarmItem)msg.obj;
                    openAlarm(alarmItem);
                    break;
                }
            }
        }
    };

    /**
     * A real alarm opens at most once per 500 ms, so a double tap does not open two screens. The
     * sentinel row fetches the next page from the last real alarm's timestamp. Example: with 31
     * entries, index 29 supplies the timestamp.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        AlarmItem alarmItem = alarms.get(position);
        if( alarmItem.alarmId != null ) {
            if (!itemOpening) {
                openAlarm(alarmItem);
                itemOpening = true;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        itemOpening = false;
                    }
                }, 500);
            }
        }
        else {
            // load more button pressed. Load more alarms then remove the button.
            long lasttimestamp = alarms.get(alarms.size() - 2).timestamp;
            // The sentinel is removed right after the call; the new page is appended later by
            // message 100, so it lands after the existing alarms.
            loadAlarms(lasttimestamp);
            alarms.remove(alarms.size() - 1);
        }
    }

    /**
     * A fromTimestamp of 0 means the first page: the list and the thumbnail map are cleared and
     * the fetch starts from the current time. Any other value continues from that timestamp.
     * Nothing is fetched while another fetch runs, without an activity, or when disconnected; in
     * the last two cases the list has still been cleared and redrawn.
     */
    public void loadAlarms(long fromTimestamp) {
        if(loading) return;

        if( fromTimestamp == 0 ) {
            if( alarms != null ) {
                alarms.clear();
            }

            thumbnailPositions.clear();
        }

        if( adapter != null ) {
            adapter.notifyDataSetChanged();
        }

        Activity parent = getActivity();
        if( parent == null ) {
            return;
        }

        // Rebuilds the menu, so onPrepareOptionsMenu refreshes the filter icon.
        parent.invalidateOptionsMenu();

        if( ! ConnectionManager.isConnected() ) {
            return;
        }

        // Set before the thread starts, so a second call made meanwhile returns at the top.
        loading = true;
        startLoading();
        new Thread("Thread for pulling alarms") {
            @Override
            public void run() {
                List<AlarmItem> alarms = null;
                AlarmFilter filter;
                try {
                    filter = AlarmFilter.getInstance();
                    // Prefers the application's cached filters and otherwise loads them. With no
                    // filter instance and either null filters or dataLoaded set, the fetch is
                    // skipped and the finally block reports null.
                    if (application.getAlarmFilters() != null && !application.getAlarmFilters().isEmpty()) {
                        filterSettings = application.getAlarmFilters();
                    }
                    if (filterSettings == null || filterSettings.isEmpty()) {
                        filterSettings = application.loadAlarmFilters();
                    }
                    if (filter != null && filterSettings != null) {
                        filter.save(getActivity(), filterSettings);
                    }  else if (filterSettings == null || dataLoaded) {
                        return;
                    }
                    if (fromTimestamp == 0) {
                        Logger.debug(logTag, "Fetching alarms...");
                        // getTimeInMillis is epoch milliseconds whatever the calendar's zone, so
                        // the first page starts at the current moment.
                        Calendar cal = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
                        alarms = application.getAlarms(30, cal.getTimeInMillis(), false, filter);
                    } else {
                        alarms = application.getAlarms(30, fromTimestamp, false, filter);
                    }
                } finally {
                    // The finally block always reports back, even after an exception, so the
                    // loading overlay is always dismissed. A null list means the fetch failed.
                    // loading stays set until the handler has added the page.
                    Activity uiActivity = getActivity();
                    final List<AlarmItem> loadedAlarms = alarms;

                    Message msg = new Message();
                    msg.what = 100;
                    msg.obj = loadedAlarms;
                    uiHandler.sendMessage(msg);

                    // Refreshes the filter icon on the UI thread only after a non-empty page while
                    // visible; uiActivity was captured first, so a detached fragment skips this
                    // step.
                    if( uiActivity != null ) {
                        uiActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (filterMenuItem != null && loadedAlarms != null && loadedAlarms.size() > 0 && isVisible()) {
                                    updateFilterIcon(filterMenuItem);
                                }
                            }
                        });
                    }
                }
            }
        }.start();
    }

    /**
     * Without a drawer layout in the activity, details open as a separate activity with the extra
     * alarmId. With one, the drawer closes and the details fragment replaces the drawer content,
     * with the argument ALARM_ID. The two paths use different key names for the id.
     */
    public void openAlarm(AlarmItem alarm) {
        if( alarm != null) {
            if( getActivity().findViewById(R.id.drawer_layout) == null ) {
                Intent intent = new Intent().putExtra("alarmId", alarm.alarmId)
                        .setAction(Intent.ACTION_VIEW)
                        .setClass(getActivity(), AlarmDetailsActivity.class );
                startActivity(intent);
            }
            else {
                DrawerLayout mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
                mDrawerLayout.closeDrawers();
                Bundle bundle = new Bundle();
                bundle.putString("ALARM_ID", alarm.alarmId);
                Fragment newFragment = new AlarmDetailsFragment();
                newFragment.setArguments(bundle);
                getFragmentManager().beginTransaction().replace(R.id.mainDrawerActivityContent, newFragment).commit();
            }
        }
        else {
            // The toast appears only for a null alarm while a pending id other than this constant
            // is set.
            if (pendingAlarmId != null && !pendingAlarmId.equals("00000000-0000-0000-0000-000000000000"))
                DialogUtils.makeToastFromResource(getActivity(), R.string.cannot_open_notification_details, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Binds AlarmItem rows from the list shared with the fragment, including the sentinel, which
     * is drawn as the load-more row. The context must be an Activity, because it is cast to reach
     * MainApplication.
     */
    public static class AlarmListAdapter extends ArrayAdapter<AlarmItem> {
        private Context context;
        private List<AlarmItem> alarms;
        private SwipeToDismissTouchListener swipeListener;
        private MainApplication application;

        public AlarmListAdapter(Context context, int resourceId, List<AlarmItem> alarms, SwipeToDismissTouchListener swipeListener) {
            super(context, resourceId, alarms);
            this.context = context;
            this.alarms = alarms;
            this.swipeListener = swipeListener;
            application = (MainApplication)(((Activity)context).getApplication());
        }

        /**
         * A real alarm reuses the recycled view when it is an alarm row. A recycled load-more row
         * lacks alarmMessage and is replaced by a fresh inflation, and the load-more row itself is
         * inflated anew each time.
         */
        @Override
        public View getView(final int position, View v, ViewGroup parent) {
            final AlarmItem alarm = alarms.get(position);

            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if( alarm.alarmId != null ) {
                if (v == null) {
                    v = vi.inflate(R.layout.alarm_list_row, null);
                }

                if (alarm != null) {
                    if( v.findViewById(R.id.alarmMessage) == null ) {
                        v = vi.inflate(R.layout.alarm_list_row, null);
                    }
                    TextView alarmMessage = (TextView) v.findViewById(R.id.alarmMessage);
                    TextView alarmSource = (TextView) v.findViewById(R.id.alarmSource);
                    TextView alarmTime = (TextView) v.findViewById(R.id.alarmTime);
                    TextView alarmState = (TextView) v.findViewById(R.id.alarm_state);
                    TextView alarmDate = (TextView) v.findViewById(R.id.alarmDate);
                    final ImageView thumbView = (ImageView) v.findViewById(R.id.listIcon);
                    //show loading text when thumbnail is loading
                    View loadingIndicatorView = v.findViewById(R.id.thumbnailLoadingIndicator);

                    alarmMessage.setText(alarm.message);
                    alarmSource.setText(alarm.source);
                    alarmState.setText(getStateText(alarm.state));
                    alarmTime.setText(alarm.getTimeText());
                    alarmDate.setText(alarm.getDateText());

                    // Each bind resets the thumbnail to the placeholder and shows the loading
                    // indicator, so a recycled row never shows another alarm's picture;
                    // onThumbnailLoaded fills it in later.
                    thumbView.setScaleType(ImageView.ScaleType.CENTER);
                    thumbView.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
                    thumbView.setImageResource(R.drawable.camera);
                    thumbView.setVisibility(View.GONE);
                    loadingIndicatorView.setVisibility(View.VISIBLE);

                    final View rowView = v;

                    // The panel is redrawn from the item's swiped flag because a recycled view may
                    // still show another alarm's panel; the state mapping matches the swipe
                    // callback.
                    if (!alarm.swiped) {
                        v.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.GONE);
                    } else {
                        v.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.VISIBLE);
                        if (alarms.get(position).state == 1) {
                            AlarmItem.applyAcknowledgeState(v, 1, context);
                        } else if (alarms.get(position).state == 4) {
                            AlarmItem.applyAcknowledgeState(v, 2, context);
                        } else {
                            AlarmItem.applyAcknowledgeState(v, 5, context);
                        }
                    }
                    // The undo arrow hides this row's panel. It and the swipe text pass touches to
                    // the swipe listener, so swipes that start on them still register.
                    ImageButton ackButton = (ImageButton) v.findViewById(R.id.undoArrow);
                    ackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rowView.findViewById(R.id.acknowledge_alarm_layout).setVisibility(View.GONE);
                        }
                    });
                    ackButton.setOnTouchListener(swipeListener);
                    rowView.findViewById(R.id.textForSwipe).setOnTouchListener(swipeListener);

                    Button acknowledgeButton = (Button)v.findViewById(R.id.acknowledge_button);
                    acknowledgeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The acknowledge call runs on a worker thread, with the loading dialog
                            // shown around it; the row is updated back on the UI thread.
                            final Dialog loadingDialog =  DialogUtils.createLoadingDialog(context, null);
                            loadingDialog.show();
                            new Thread("Thread for acknowledging an alarm") { public void run() {
                            final boolean wasAcknowledged = application.acknowledgeAlarm(alarm.alarmId);
                            rowView.post(new Runnable() { public void run() {
                            loadingDialog.dismiss();
                            // On success the row shows the success panel and the item's state
                            // becomes 4, so later rebinds and swipes show it as already
                            // acknowledged. Its label is refreshed from the States list.
                            if (wasAcknowledged) {
                                AlarmItem.applyAcknowledgeState(rowView, 3, context);
                                alarm.state = 4;
                                alarm.stateText = getStateText(alarm.state);
                                TextView tv = (TextView) rowView.findViewById(R.id.alarm_state);
                                tv.setText(alarm.stateText);
                            } else {
                                AlarmItem.applyAcknowledgeState(rowView, 4, context);
                            }
                            }});
                            }}.start();
                        }
                    });

                    // Rows whose cameraId equals this constant get the bundled output icon at once
                    // and no loading indicator; updateThumbnails skips the same id, so no request
                    // is made for them.
                    if (alarm.cameraId.equals("00000000-0000-0000-0000-000000000000")) {
                        ImageView ivcamera = (ImageView) v.findViewById(R.id.listIcon);
                        ivcamera.setVisibility(View.VISIBLE);
                        Bitmap icon = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.output)).getBitmap();
                        ivcamera.setImageBitmap(icon);
                        loadingIndicatorView.setVisibility(View.GONE);
                    }
                }

                return v;
            }
            else {
                return vi.inflate(R.layout.recording_button_row, null);
            }
        }

        /**
         * Looks up the name of a state code in the application's "States" filter list. Returns an
         * empty string when the filters, that list or a matching value is missing.
         */
        private String getStateText(int stateCode) {
            Map<String, List<AlarmStateEntry>> states = application.getAlarmFilters();
            if (states == null || states.get("States") == null)
                return "";
            for (AlarmStateEntry entry : states.get("States")) {
                if (entry.getValue() == stateCode) {
                    return entry.getName();
                }
            }
            return "";
        }
    };

    /**
     * Requests a thumbnail for each real alarm from the first visible row through one past the
     * last visible row, capped at the list size, and records each request id with its position.
     * Example: rows 10 to 15 visible in a 40-row list request 10 to 16. The sentinel and the
     * constant camera id are skipped.
     */
    private void updateThumbnails() {

        View fragmentView = getView();
        if (fragmentView == null || getListView() == null) return;
        Logger.debug(logTag, "===> updateThumbnails");
        int first = getListView().getFirstVisiblePosition();
        int last = getListView().getLastVisiblePosition()+1;
        for (int i = first; i <= last && i < alarms.size(); i++) {
            AlarmItem alarm = alarms.get(i);
            if( alarm.alarmId != null ) {
                if(!alarm.cameraId.equals("00000000-0000-0000-0000-000000000000")) {
                    Long requestId = thumbnailLoader.requestThumbnail(alarm.cameraId, alarm.timestamp);
                    Logger.debug(logTag, "Requesting thumbnail id:" + requestId + ", position: " + i);
                    thumbnailPositions.put(requestId, i);
                }
            }
        }

        Logger.debug(logTag, "===- updateThumbnails");
    }

    /**
     * Does nothing unless the fragment is resumed. The position recorded for the request becomes a
     * child index; a row scrolled out of view yields no child, and the bitmap is dropped. Example:
     * position 12 with first visible 10 paints child 2. The mapping is then removed.
     */
    @Override
    public void onThumbnailLoaded(long requestId, Bitmap bitmap) {
        if (!isResumed()) return;
        int position = getThumbnailPosition(requestId);
        if (position >= 0) {
            Logger.debug(logTag, "Received thumbnail id:" + requestId + ", position: " + position);
            int adjustedPosition = position - getListView().getFirstVisiblePosition();
            View item = getListView().getChildAt(adjustedPosition);
            Logger.debug(logTag, "Thumbnail Received; item view is " + item);
            if (item != null) {
                ImageView thumbView = (ImageView) item.findViewById(R.id.listIcon);
                thumbView.setVisibility(View.VISIBLE);
                // Clears the placeholder background and switches to FIT_CENTER, so the bitmap is
                // scaled to the frame instead of drawn unscaled like the placeholder.
                thumbView.setBackgroundColor(0);
			    thumbView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                //hide loading text when thumbnail is loaded
                View loadingIndicatorView = item.findViewById(R.id.thumbnailLoadingIndicator);
                loadingIndicatorView.setVisibility(View.GONE);
                thumbView.setImageBitmap(bitmap);
            }
        }
        thumbnailPositions.remove(requestId);
    }

    /**
     * Returns -1 for unknown request ids, such as ones cleared by a first-page reload.
     */
    private int getThumbnailPosition(long requestId) {
        if (thumbnailPositions.containsKey(requestId))
            return thumbnailPositions.get(requestId);
        return -1;
    }

    /**
     * Uses the same lookup as onThumbnailLoaded; the row keeps the placeholder camera icon, now
     * made visible, and its loading indicator is hidden.
     */
    @Override
    public void onThumbnailFailed(long requestId) {
        if (!isResumed()) return;
        int position = getThumbnailPosition(requestId);
        if (position >= 0) {
            Logger.debug(logTag, "Failed to get thumbnail id:" + requestId + ", position: " + position);
            int adjustedPosition = position - getListView().getFirstVisiblePosition();
            View item = getListView().getChildAt(adjustedPosition);
            if (item != null) {
                ImageView thumbView = (ImageView) item.findViewById(R.id.listIcon);
                thumbView.setVisibility(View.VISIBLE);
                //hide loading text when failed to load thumbnail
                View loadingIndicatorView = item.findViewById(R.id.thumbnailLoadingIndicator);
                loadingIndicatorView.setVisibility(View.GONE);
            }
        }
        thumbnailPositions.remove(requestId);
    }

    /**
     * Fetches one alarm on a worker thread and reports it as message 101. The message carries null
     * when the alarm is not found or getAlarm throws. A null or empty id does nothing.
     */
    public void loadAlarmDetails(final String alarmId) {
        if( alarmId == null || alarmId.isEmpty() ) {
            return;
        }

        startLoading();
        setLoadingLocked(true); // locked: the my/all selector's first selection must not cancel this fetch
        new Thread("Thread for getting alarm details") {
            @Override
            public void run() {
                AlarmItem alarm = null;
                try {
                    Logger.debug(logTag, "Fetching alarms...");
                    alarm = application.getAlarm(alarmId);
                } finally {
                    Message msg = new Message();
                    msg.what = 101;
                    msg.obj = alarm;
                    uiHandler.sendMessage(msg);
                }
            }
        }.start();
    }





    /**
     * Stored until onResume, which fetches and opens the alarm when connected.
     */
    public void setPendingAlarmId(String alarmId) {
        pendingAlarmId = alarmId;
    }

    /**
     * Enables the filter item again, hides the overlay and refreshes the empty-view text.
     */
    private void finishLoading() {
        if( filterMenuItem != null ) {
            filterMenuItem.setEnabled(true);
        }
        hideLoading();
        showEmptyText();
    }

    /**
     * Disables the filter item so the filter dialog cannot be opened while a fetch runs, shows the
     * overlay and blanks the empty text.
     */
    private void startLoading() {
        if( filterMenuItem != null ) {
            filterMenuItem.setEnabled(false);
        }
        showLoading(new View[0]);
        clearEmptyText();
    }

    /**
     * Debounce flag for opening alarms; it is static, so every instance of this fragment shares
     * it.
     */
    private static boolean itemOpening = false;
}
