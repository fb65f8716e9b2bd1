package com.velvoza.mobile.ux;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.tabs.TabLayout;
import com.velvoza.mobile.R;

/**
 * A TabLayout inside a drawer. The drawer is locked open while a finger is down on the tabs, so
 * swiping the tabs does not close it.
 */
public class DrawerTabLayout extends TabLayout {

    /**
     * Constructor method.
     *
     * @param context The Context the view is running in.
     * @param attrs   The attributes of the XML tag that is inflating the view. This value may be null.
     */
    public DrawerTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor method.
     *
     * @param context The Context the view is running in.
     * @param attrs   The attributes of the XML tag that is inflating the view. This value may be null.
     */
    public DrawerTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Locks the drawer open on touch down and unlocks it on touch up. Nothing changes
                // if the activity has no drawer_layout.
                if (((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)) != null) {
                    ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)) != null) {
                    ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
                break;
        }
        //Let this view handle the touch event as well.
        onTouchEvent(event);
        // Returning false never steals the gesture from the tabs; this layout sees it through the
        // direct onTouchEvent call.
        return false;
    }

    /**
     * Get parent activity of current view.
     *
     * @return parent activity.
     */
    private Activity getActivity() {
        Context context = getContext();
        // A view's context may be a wrapper around the activity, so the base contexts are
        // unwrapped until an Activity is found. Returns null if there is none.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            //Walk up the chain of base contexts.
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

}
