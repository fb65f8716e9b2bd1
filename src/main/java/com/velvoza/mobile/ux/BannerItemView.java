/*
 * A single-line, vertically centred text view that can draw a bitmap to the left of its text. It
 * also stores the speed and refresh interval the scroller reads for it.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One item of BannerScrollView: the banner's text with its icon on the left, and the speed and
 * refresh interval the scroll uses for it.
 */
public class BannerItemView extends AppCompatTextView {
    private int itemSpeed;
    private int refreshInterval;

    public BannerItemView(Context context) {
        super(context);
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);
    }

    public int getItemSpeed() { return itemSpeed; }
    public void setItemSpeed(int speed) { this.itemSpeed = speed; }
    public int getRefreshInterval() { return refreshInterval; }
    public void setRefreshInterval(int interval) { this.refreshInterval = interval; }

    /** A null icon leaves the item without one; the icon is scaled to sizePx square. */
    public void setIcon(Bitmap icon, int sizePx) {
        // Returning early leaves any icon set before in place.
        if (icon == null) return;
        BitmapDrawable drawable = new BitmapDrawable(getResources(), icon);
        // These bounds size the drawable: setCompoundDrawables uses them as given, not the
        // bitmap's own size.
        drawable.setBounds(0, 0, sizePx, sizePx);
        setCompoundDrawables(drawable, null, null, null);
    }
}
