/*
 * Base list fragment that shows and hides a loading overlay while data is fetched, and tells the
 * host activity through CheckedListener when loading starts and stops. The overlay is supplied
 * through setLoadingLayout. The varargs showLoading and hideLoading also disable and re-enable the
 * given views, posting every UI change to the UI thread. The no-argument hideLoading registers
 * sdkListener on the shared communication channel. That listener's onComplete hides the overlay,
 * marks the data as loaded and calls the onLoaded hook for subclasses. sdkListener exists only
 * after onActivityCreated has run.
 */
package com.velvoza.mobile.ux;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.velvoza.mobile.MainApplication;
import com.velvoza.xpmobilesdk.callbacks.SimpleCallback;

public class LoadingFragment extends androidx.fragment.app.ListFragment implements LoadingHost {
    protected ConnectionBannerManager manager = null;
    private LoadingLayout loadingLayout;
    protected SimpleCallback sdkListener;
    protected boolean dataLoaded = false;
    protected long requestId = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.getListView().setNestedScrollingEnabled(true);

        this.sdkListener = new SimpleCallback() {
            @Override
            public void onComplete() {
                loadingLayout.setVisibility(View.GONE);
                // Set to true here and reset to false by each showLoading call.
                dataLoaded = true;
                onLoaded();
            }
        };
        this.manager = ConnectionBannerManager.getInstance(getActivity());
    }

    protected void onLoaded() {
    }

    protected void showEmptyText() {
    }

    /*FROM LOADING HOST INTERFACE */
    @Override
    public void hideLoading() {
        if (this.loadingLayout != null && loadingLayout.isShowing()) {
            // The callback is registered only while the overlay is showing; when nothing is
            // loading, this method does nothing.
            MainApplication.communicationChannel.registerCallback(this.sdkListener);
            this.loadingLayout.hide();
        }
    }


    @Override
    public LoadingLayout getLoadingLayout() {
        return loadingLayout;
    }

    public void setLoadingLayout(LoadingLayout loadingLayout) {
        this.loadingLayout = loadingLayout;
    }

    public void showLoading(View... views) {
        this.dataLoaded = false;
        this.setViewsEnabled(views, false);
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((CheckedListener) activity).onChecked(true);
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }

                }
            });
        }
    }

    /**
     * A call with no arguments binds to the no-argument hideLoading above, so callers must pass an
     * empty array to reach this overload.
     */
    public void hideLoading(View... views) {
        this.setViewsEnabled(views, true);
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((CheckedListener) activity).onChecked(false);
                    if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
                        loadingLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
    }


    /**
     * Posts one UI-thread task per non-null view. When the fragment has no activity, no view is
     * changed.
     */
    private void setViewsEnabled(View[] views, final boolean enabled) {
        final Activity activity = getActivity();
        if (views != null) {
            for (final View view : views) {
                if (view != null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            view.setEnabled(enabled);
                        }
                    });
                }
            }
        }
    }

    private boolean loadingLocked = false;

    /**
     * Passing null throws NullPointerException when the Boolean is unboxed.
     */
    public void setLoadingLocked(Boolean val)
    {
        this.loadingLocked = val;
    }

    public Boolean isLoadingLocked()
    {
        return this.loadingLocked;
    }
}
