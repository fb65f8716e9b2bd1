/*
 * Lists the investigations of the current server and opens one in a details fragment or activity
 * when it is tapped. loadInvestigations allows one fetch at a time, guarded by the loading flag.
 * Each fetch runs on a worker thread, numbered by loadGeneration, and posts its result to the
 * main-thread handler, which applies it only if no newer fetch has started. A spinner stores a
 * server option that picks which export id is fetched, and changing it clears the list and
 * reloads. Swipe-to-refresh, becoming visible, resuming while visible and tapping an entry without
 * a uuid also start a load.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velvoza.mobile.ConnectionManager;
import com.velvoza.mobile.Logger;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.mobile.ServerInfo;
import com.velvoza.mobile.ServerStore;
import com.velvoza.xpmobilesdk.communication.SearchResult;
import com.velvoza.xpmobilesdk.callbacks.SimpleCallback;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class InvestigationListFragment extends LoadingFragment {

    private static final String TAG = "u";
    private MainApplication mainApplication = null;
    private List<SearchResult> investigations = new ArrayList<SearchResult>();
    private MainApplication.ConnectionSession serverSettings;
    /**
     * Passed to getExports when the session cannot view others' investigations or option 256 is
     * off on the current server; myInvestigationsId is passed otherwise.
     */
    private String allInvestigationsId = "00000000-0000-0000-0000-000000000000";
    private String myInvestigationsId = "A3B9C5FB-FAAD-42C8-AB73-B79D6FFFDBC1";
    private SSLContext sslContext = null;
    SwipeRefreshLayout refreshLayout = null;
    /**
     * Set on entry to loadInvestigations and cleared by the handler's result messages for the
     * latest fetch. It is also cleared when no fetch could start, or when requests are cancelled
     * on hiding or reselecting.
     */
    private boolean loading = false;
    /**
     * Counts fetches started by loadInvestigations. Only messages from the latest fetch update the
     * list, the loading flag and the loading layout.
     */
    private volatile int loadGeneration = 0;
    Spinner selectorSpinner = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Users who cannot see others' investigations get no selector, so the divider above it is
        // hidden as well.
        if(serverSettings != null && !serverSettings.canViewOthersInvestigations())
            getView().findViewById(R.id.divider).setVisibility(View.GONE);

        // The adapter wraps the same investigations list the handler fills, so clearing or filling
        // that list and then calling notifyDataSetChanged updates the rows.
        investigationAdapter = new InvestigationAdapter(getActivity(), R.id.title, investigations);
        setListAdapter(investigationAdapter);
        registerForContextMenu(getListView());

        this.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only when the list is scrolled to the very top: there
                // is no list, no child rows, or the first visible item is position 0 with its top
                // at 0. The index is only used when firstVisibleItem is 0, so it is also child 0.
                boolean enabled = view == null || view.getChildCount() <= 0 || ((firstVisibleItem == 0) && (view.getChildAt(firstVisibleItem).getTop() == 0));
                refreshLayout.setEnabled(enabled);


            }
        });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The host activity's application is cast to MainApplication. The session and trust
        // manager used below come from it.
        mainApplication = (MainApplication) getActivity().getApplication();

        if (mainApplication != null) {
            serverSettings = mainApplication.getSession();

            //Initializing HTTPS context
            if (serverSettings != null && serverSettings.isSecureConnection()) {
                try {
                    // For secure sessions a TLS context is built around the application's trust
                    // manager. Any failure is logged and not rethrown.
                    sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, new TrustManager[]{mainApplication.getTrustManager()}, null);
                } catch (Exception e1) {
                    Logger.warn(TAG, "Exception while initializing Trusted SSLContext...", e1);
                }
            }
        }
    }

    // on Fragment resume->refresh the investigations
    @Override
    public void onResume() {
        super.onResume();

        // Loading is skipped when the fragment isn't visible. The cast requires the host to be a
        // MainSpinnerActivity, as in onPause.
        if (isVisible()) loadInvestigations();

        ((MainSpinnerActivity) getActivity()).resumeConnectivity();
    }

    @Override
    public void onPause() {
        super.onPause();

        ((MainSpinnerActivity) getActivity()).pauseConnectivity();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // Becoming visible starts a load, which does nothing if one is already running.
            // Becoming hidden mid-load cancels the requests keyed by sdkListener and clears the
            // flag, so the next load can start.
            loadInvestigations();
        } else if (loading) {
            MainApplication.communicationChannel.cancelRequests(sdkListener);
            loading = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.investigations_list_layout, container, false);

        setLoadingLayout((LoadingLayout)v.findViewById(R.id.loading));

        selectorSpinner = (Spinner)v.findViewById(R.id.my_investigations_selector);
        // Each entry of the selector comes from the string array. Only whether the chosen position
        // is above 0 is used below.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.spinner_text_view, getResources().getStringArray(R.array.my_investigations_selector));
        adapter.setDropDownViewResource(R.layout.spinner_drop_down_view);

        selectorSpinner.setAdapter(adapter);

        if(serverSettings !=null && !serverSettings.canViewOthersInvestigations())
            selectorSpinner.setVisibility(View.GONE);
        else if(ConnectionManager.getCurrentServer() != null) {
            // The initial selection mirrors option 256 on the current server: 1 when set, 0
            // otherwise. It is set before the listener is attached.
            int position = ConnectionManager.getCurrentServer().hasOption(256) ? 1 : 0;
            selectorSpinner.setSelection(position);

            selectorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent, View view, final int position, long id) {
                    if(!isVisible()) return;

                    // An in-flight load is cancelled before the new selection starts its own, and
                    // its flag is cleared, as on leaving the view: the reload below must not wait
                    // for the cancelled fetch to report. A cancel that lands before the fetch has
                    // sent its request aborts nothing: that fetch runs on, and its result is
                    // ignored once the reload has started a newer fetch.
                    if((getLoadingLayout() != null) && getLoadingLayout().isShowing()) {
                        hideLoading();
                        MainApplication.communicationChannel.cancelRequests(sdkListener);
                        loading = false;
                    }

                    // Runs 400 ms later on the main thread. The option is saved either way, but
                    // the reload is skipped while a fetch started since is still running; the
                    // saved option then applies to the next load.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ServerInfo server = ConnectionManager.getCurrentServer();

                            // The loading layout is shown here. If loadInvestigations starts a
                            // fetch, loading stays true, so the worker's finally block hides it
                            // later. If nothing started, the check at the end hides it at once.
                            showLoading();

                            if(server != null) {
                                // The selection is saved on the server record and written through
                                // a ServerStore, which is closed right after.
                                server.setOption(256, position > 0);
                                ServerStore store = new ServerStore(mainApplication);
                                store.updateServer(server);
                                store.close();
                            }

                            if(!loading && isVisible()) {
                                investigations.clear();
                                investigationAdapter.notifyDataSetChanged();
                                loadInvestigations();
                            }
                            if(!loading) hideLoading();
                        }
                    }, 400);

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // Serves as the key for cancelRequests. Its completion shows the error or no-connection
        // message rather than the no-investigations one.
        sdkListener = new SimpleCallback() {
            @Override
            public void onComplete() {
                showEmptyMessage(false);
            }
        };

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.investigationsRefreshLayout);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    Logger.debug(TAG, "Refresh investigations...");
                    // The refresh spinner is stopped at once and the empty text cleared. Progress
                    // then shows through the loading layout if a fetch starts, and nothing starts
                    // if one is already running.
                    loadInvestigations();
                    refreshLayout.setRefreshing(false);
                    clearEmptyMessage();
                }
            });
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item falls to the default, so all menu handling is left to the superclass.
        switch (item.getItemId()) {

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // An entry without a uuid cannot be opened; tapping it reloads the list instead.
        if(investigations.get(position).getUuid() != null) {
            if (((MainSpinnerActivity) getActivity()).hasDrawerLayout()) {
                // close the drawer (as the Details fragment will be shown)
                ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).closeDrawers();
                // With a drawer, the details fragment replaces the main content and gets the item
                // under the key investigation. Without one, a separate details activity gets it
                // under investigationItem.
                Bundle args = new Bundle();
                args.putSerializable("investigation", investigations.get(position));
                Fragment nInvestigationDetailsFragment = new InvestigationDetailsFragment();
                nInvestigationDetailsFragment.setArguments(args);

                getFragmentManager().beginTransaction()
                        .replace(R.id.mainDrawerActivityContent, nInvestigationDetailsFragment)
                        .commit();

            } else {
                startActivity(new Intent().putExtra("investigationItem", investigations.get(position)).setAction(Intent.ACTION_VIEW).setClass(getActivity(), InvestigationDetailsActivity.class));
            }
        } else {
            loadInvestigations();
        }
    }

    ///////////////// LIST VIEW ADAPTER AND RELATED VARIABLES //////////////////////

    InvestigationAdapter investigationAdapter;

    public class InvestigationAdapter extends ArrayAdapter<SearchResult> {
        private Context context = null;

        public InvestigationAdapter(Context context, int textViewResourceId, List<SearchResult> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Row views are reused when convertView is given and inflated from the row layout
            // otherwise.
            View v = convertView;
            SearchResult item = getItem(position);

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.investigation_list_row, null);
            }

            if (item != null) {
                TextView itemName = (TextView) v.findViewById(R.id.investigationName);
                if (itemName != null) {
                    itemName.setText(item.getName());
                }

                TextView investigationState = (TextView) v.findViewById(R.id.investigationState);
                if(investigationState != null){
                    // The item's path is the state. It is tinted when it equals InProgress,
                    // ignoring case, and is looked up as a string resource name for the label. If
                    // no resource has that name (id 0), the label is left unchanged.
                    investigationState.setTextColor(item.getPath().equalsIgnoreCase("InProgress") ? getResources().getColor(R.color.tint_color) : getResources().getColor(R.color.descrcolor));
                    int stateStringId = getResources().getIdentifier(item.getPath(), "string", context.getPackageName());
                    if(stateStringId != 0)
                        investigationState.setText(getString(stateStringId));
                }

                TextView investigationModifiedAt = (TextView) v.findViewById(R.id.investigationModifiedAt);
                if(investigationModifiedAt != null) {
                    // The end time is shown as the modification time, with a short date and medium
                    // time in the device's default time zone.
                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                    df.setTimeZone(TimeZone.getDefault());

                    investigationModifiedAt.setText(df.format(item.getEndTime()));
                }
            }
            return v;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showEmptyMessage(false);
                    break;
                case 2000:
                    // Results tagged with an older generation are dropped. For example, if fetch 3
                    // answers after fetch 4 has started, arg1 is 3 while loadGeneration is 4, so
                    // the list and the loading flag stay as they are.
                    if (msg.arg1 != loadGeneration) break;
                    investigations.clear();
                    investigations.addAll((List<SearchResult>) msg.obj);
                    investigationAdapter.notifyDataSetChanged();
                    if(refreshLayout != null) refreshLayout.setRefreshing(false);
                    loading = false;

                    // A successful but empty fetch shows the no-investigations message with the
                    // swipe hint.
                    if(investigations.size() == 0) {
                        showEmptyMessage(true);
                    }
                    break;
                case 2002:
                    if (msg.arg1 != loadGeneration) break;
                    // A failed fetch shows the error text, or the no-connection text if the
                    // connection dropped.
                    showEmptyMessage(false);
                    if (refreshLayout != null) refreshLayout.setRefreshing(false);
                    loading = false;
                    break;
            }
        }
    };

    public void loadInvestigations() {
        // One fetch at a time: further calls return until a result message for the latest fetch,
        // or a cancel, clears the flag.
        if(loading) return;
        loading = true;

        // Without a connection or session, the flag is reset and the list and message are left as
        // they are.
        if (ConnectionManager.isConnected() && serverSettings != null) {
            investigations.clear();
            investigationAdapter.notifyDataSetChanged();
            showLoading();
            clearEmptyMessage();
            // The generation is raised on the main thread before the worker starts. The worker
            // keeps its own copy to tag its messages and to check whether it is still the latest.
            final int generation = ++loadGeneration;

            new Thread("Thread for pulling investigations") {
                @Override
                public void run() {
                    try {
                        Logger.debug(TAG, "Fetching investigations...");

                        List items = null;
                        // The export id depends on the session permission and option 256, read
                        // when the worker runs. A selection saved after the fetch started
                        // therefore applies only to the next load.
                        if(serverSettings.canViewOthersInvestigations() && ConnectionManager.getCurrentServer().hasOption(256))
                            items = mainApplication.getExports(myInvestigationsId, false);
                        else
                            items = mainApplication.getExports(allInvestigationsId, false);


                        if (items != null) {
                            Logger.info(TAG, "Investigations Loaded... " + items.size());
                            // Collected on the worker thread; the handler fills the list and
                            // notifies the adapter on the main thread.
                            List<SearchResult> fetched = new ArrayList<SearchResult>();
                            for (int index = 0; index < items.size(); index++) {
                                // Each element of the returned list is cast to SearchResult. A
                                // failing cast throws into the catch block below and is reported
                                // as code 2002.
                                fetched.add((SearchResult) items.get(index));
                            }
                            handler.sendMessage(handler.obtainMessage(2000, generation, 0, fetched));
                        } else {
                            handler.sendMessage(handler.obtainMessage(2002, generation, 0));
                        }

                    } catch (Exception e) {
                        // Any exception during the fetch is reported the same way as a null
                        // result.
                        handler.sendMessage(handler.obtainMessage(2002, generation, 0));
                    } finally {
                        // Runs on success, failure and exception alike, for the latest fetch only.
                        if (generation == loadGeneration) hideLoading(new View[0]); // the UI-thread overload: this runs on the worker
                    }
                }
            }.start();
        } else {
            loading = false;
        }
    }

    private void showEmptyMessage(boolean noInvestigations) {
        // Messages can arrive after the view is gone, so this does nothing without a view.
        if(getView() == null) return;

        TextView tv = (TextView)getView().findViewById(android.R.id.empty);

        StringBuilder b = new StringBuilder();

        // There are three texts: no investigations, which comes only from an empty successful
        // fetch; a general error while connected; and no connection. The first two add the
        // swipe-to-refresh hint.
        if(noInvestigations) {
            b.append(getString(R.string.error_no_investigations));
            b.append("\n");
            b.append(getString(R.string.swipe_to_refresh));
        } else if(ConnectionManager.isConnected()) {
            b.append(getString(R.string.error_text_investigations));
            b.append("\n");
            b.append(getString(R.string.swipe_to_refresh));
        } else {
            b.append(getString(R.string.error_text_NoConnection));
        }

        tv.setText(b);
        getView().setBackgroundResource(R.drawable.tiled_background);
    }

    private void clearEmptyMessage() {
        if(getView() == null) return;

        TextView tv = (TextView)getView().findViewById(android.R.id.empty);
        tv.setText("");
    }

}
