package com.velvoza.mobile.ux;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.R;
import com.velvoza.xpmobilesdk.callbacks.SimpleCallback;

/**
 * Base for fragments with a loading overlay. mainApplication and sessionManager stay null until
 * onViewCreated(View, Bundle) has run, so code that runs earlier must not rely on them.
 */
public class BaseFragment extends androidx.fragment.app.Fragment implements LoadingHost {
    private LoadingLayout loadingLayout;
    protected MainApplication mainApplication;
    protected SimpleCallback connection;
    protected ConnectionBannerManager sessionManager = null;


    /**
     * Sets the Toolbar Title same as the text passed in in text.
     *
     * @param text new value for "the text".
     */
    public void setToolbarTitle(String text) {

        if (text != null) {
            text.equals("");
        }

        //If we have a burg menu, set it's toggle listener
        if (getView().findViewById(R.id.burg_menu) != null && getActivity().findViewById(R.id.drawer_layout) != null) {

            //Change title
            if (getView().findViewById(R.id.screen_title) != null)
                ((TextView) getView().findViewById(R.id.screen_title)).setText(text);

            ((ImageButton) getView().findViewById(R.id.burg_menu)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DrawerLayout mDrawerLayout = getActivity().findViewById(R.id.drawer_layout);
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            });
        } else {
            //Remove eventual collateral layouts
            View framelayout = getView().findViewById(R.id.action_bar_fragment);
            // Without both the burger menu and the drawer, any action_bar_fragment view is
            // detached from its parent so only the native title is left.
            if (framelayout != null)
                ((ViewGroup) framelayout.getParent()).removeView(framelayout);

            //Just change the title with the native title label
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(text);
        }
    }




    /**
     * Returns null when the current layout has no action_bar_fragment view, so callers must check
     * before adding views to it.
     */
    public LinearLayout getActionBarLayout() {

        LinearLayout action_bar_layout = getView().findViewById(R.id.action_bar_fragment);
        if (action_bar_layout != null)
            return action_bar_layout;
        else
            return null;

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mainApplication = (MainApplication) getContext().getApplicationContext();
        sessionManager = ConnectionBannerManager.getInstance(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When the application reports it needs a reset, the app is restarted, this fragment is
        // removed and the activity is finished. The return only leaves this method, so subclasses
        // that call super.onActivityCreated still run their own code afterwards.
        if (mainApplication != null && mainApplication.needsReset()) {

            mainApplication.restartApp(getContext());

            getFragmentManager().beginTransaction().remove(this).commit();
            getActivity().finish();
            return;
        }
    }

    @Override
    public void hideLoading() {

        // This only acts while the overlay is showing, so repeated calls do nothing. The
        // connection callback is removed before the overlay hides.
        if (loadingLayout != null && loadingLayout.isShowing()) {

            MainApplication.ActivityNavigator.removeCallback(connection);
            loadingLayout.hide();
        }
    }

    @Override
    public LoadingLayout getLoadingLayout() {

        return loadingLayout;
    }

    public void setLoadingLayout(LoadingLayout loadingLayout) {

        this.loadingLayout = loadingLayout;
    }

    /**
     * Views are disabled at once on the calling thread. The overlay changes later on the UI
     * thread, and only when the activity implements CheckedListener.
     */
    public void showLoading(View... views) {

        setViewsEnabled(views, false);


        final Activity activity = getActivity();
        if (activity != null) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (activity instanceof CheckedListener) {

                        ((CheckedListener) activity).onChecked(true);
                        if (loadingLayout != null) {
                            loadingLayout.setVisibility(View.VISIBLE);
                        }

                    }
                }
            });
        }
    }

    /**
     * This mirrors showLoading. Views are re-enabled at once, and the overlay is set to GONE only
     * if it is currently VISIBLE.
     */
    public void hideLoading(View... views) {

        setViewsEnabled(views, true);

        final Activity activity = getActivity();
        if (activity != null) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    if (activity instanceof CheckedListener) {
                        ((CheckedListener) activity).onChecked(false);

                        if (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE) {
                            loadingLayout.setVisibility(View.GONE);

                        }
                    }


                }
            });
        }
    }

    /**
     * A null array and null entries are skipped.
     */
    private void setViewsEnabled(View[] views, boolean enabled) {

        if (views != null) {
            for (View view : views) {

                if (view != null) {
                    view.setEnabled(enabled);
                }
            }
        }
    }
}
