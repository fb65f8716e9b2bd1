/*
 * An osmdroid MapView that registers itself, wrapped in a 20 ms DelayedMapListener, as its own map
 * listener. It forwards the resulting scroll and zoom events to a set of listeners of its own
 * MapListener subinterface. The lastZoomLevel field is shared by onScroll, onZoom and
 * dispatchDraw, and it decides how a scroll is forwarded. A scroll that arrives at a new zoom
 * level is passed on as a zoom with a null event. After a draw in which the zoom level changed,
 * dispatchDraw calls the optional DrawListener.
 */
package com.velvoza.mobile.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.views.MapView;

public final class CustomMapView extends MapView implements org.osmdroid.events.MapListener {
    private DrawListener drawListener;
    /**
     * CopyOnWriteArraySet stores a listener added twice only once. Iteration walks a snapshot, so
     * listeners may be added while events are being forwarded.
     */
    private CopyOnWriteArraySet mapListeners;
    /**
     * Starts at 3.0 and is rewritten by onScroll, onZoom and every dispatchDraw.
     */
    private double lastZoomLevel = 3.0d;

    public interface DrawListener {
        void onDrawn();
    }

    public CustomMapView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // The set is created before initZoomTracking runs, so it already exists when events can
        // start arriving.
        mapListeners = new CopyOnWriteArraySet();

        initZoomTracking();
    }


    private final void initZoomTracking() {
        // Map events reach this view through a listener delayed by 20 ms
        addMapListener(new DelayedMapListener(this, 20L));
    }

    /**
     * Passes the scroll event to each registered listener's onScroll.
     */
    private final void notifyZoomChanged(ScrollEvent event) {
        Iterator iterator = mapListeners.iterator();
        while (iterator.hasNext()) {
            ((MapListener) iterator.next()).onScroll(event);
        }
    }

    /**
     * Passes the event to each registered listener's onZoom. From onScroll the event is null, so
     * listeners must accept a null ZoomEvent.
     */
    private final void notifyScrolled(ZoomEvent scrollEvent) {
        Iterator iterator = mapListeners.iterator();
        while (iterator.hasNext()) {
            ((MapListener) iterator.next()).onZoom(scrollEvent);
        }
    }


    @Override
    public boolean onScroll(ScrollEvent event) {
        // Example: with lastZoomLevel 3.0 and a scroll arriving at zoom 4.0, listeners get
        // onZoom(null) and lastZoomLevel becomes 4.0. A following scroll at 4.0 reaches their
        // onScroll.
        if (lastZoomLevel == getZoomLevelDouble()) {
            notifyZoomChanged(event);
        } else {
            notifyScrolled(null);
            lastZoomLevel = getZoomLevelDouble();
        }
        return true;
    }


    public final void addMapListener(MapListener mapListener) {
        mapListeners.add(mapListener);
    }


    @Override
    protected void dispatchDraw(Canvas c) {
        super.dispatchDraw(c);
        // The comparison runs after drawing and before the stored level is updated. onDrawn
        // therefore fires only on the first draw at a new zoom level that onScroll or onZoom has
        // not already recorded.
        if (lastZoomLevel != getZoomLevelDouble()) {
            DrawListener drawListener = this.drawListener;
            if (drawListener != null) {
                drawListener.onDrawn();
            }
        }
        lastZoomLevel = getZoomLevelDouble();
    }

    @Override
    public boolean onZoom(ZoomEvent event) {
        lastZoomLevel = getZoomLevelDouble();
        notifyScrolled(event);
        return true;
    }

    public final void setDrawListener(DrawListener drawEvents) {
        drawListener = drawEvents;
    }

    /**
     * Listeners of this subinterface receive the events forwarded by addMapListener(MapListener).
     * They implement the full osmdroid callback pair.
     */
    public interface MapListener extends org.osmdroid.events.MapListener {
    }
}
