/*
 * Bottom sheet with a primary and a secondary button whose listeners callers provide; its
 * BottomSheetBehavior is found when the view is attached. It peeks by the handle height dimension,
 * can be expanded or hidden on request, and reports whether it is fully expanded.
 */
package com.velvoza.mobile.alarms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.core.widget.NestedScrollView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.velvoza.mobile.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class EmergencyAlarmsSheetLayout extends NestedScrollView {

    private final Button primaryButton;

    private final Button secondaryButton;

    /**
     * Null before attachment, so until then hide and expand do nothing and isExpanded returns
     * false.
     */
    private BottomSheetBehavior behavior;

    public EmergencyAlarmsSheetLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, (DefaultConstructorMarker) null);
    }

    public final void hide() {
        BottomSheetBehavior bottomSheetBehavior = this.behavior;
        if (bottomSheetBehavior != null) {
            // Hideable is switched on only here, just before 5, STATE_HIDDEN, because the behavior
            // accepts the hidden state only when hideable; nothing here switches it back off.
            bottomSheetBehavior.setHideable(true);
        }
        BottomSheetBehavior bottomSheetBehavior2 = this.behavior;
        if (bottomSheetBehavior2 != null) {
            bottomSheetBehavior2.setState(5);
        }
    }

    public final boolean isExpanded() {
        BottomSheetBehavior bottomSheetBehavior = this.behavior;
        // 3 is STATE_EXPANDED; a collapsed, dragging or settling sheet counts as not expanded.
        return bottomSheetBehavior != null && bottomSheetBehavior.getState() == 3;
    }

    public final void expand() {
        BottomSheetBehavior bottomSheetBehavior = this.behavior;
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(3);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(this);
        // When collapsed, only a strip the height of the handle dimension shows; getDimension
        // gives a float in pixels, which is truncated to an int.
        sheetBehavior.setPeekHeight((int) getContext().getResources().getDimension(R.dimen.bottom_sheet_handle_height));
        this.behavior = sheetBehavior;
    }

    public final void setPrimaryButtonOnClickListener(View.OnClickListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.primaryButton.setOnClickListener(listener);
    }

    public final void setSecondaryButtonOnClickListener(View.OnClickListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.secondaryButton.setOnClickListener(listener);
    }

    public EmergencyAlarmsSheetLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        View.inflate(context, R.layout.emergency_alarm_sheet_layout, this);
        // Lets the content stretch to the sheet's height when it is shorter.
        setFillViewport(true);
        this.primaryButton = (Button) findViewById(R.id.btn_primary);
        this.secondaryButton = (Button) findViewById(R.id.btn_secondary);
    }

    public EmergencyAlarmsSheetLayout(Context context, AttributeSet attributeSet, int defStyleAttr, int defaultsMask, DefaultConstructorMarker marker) {
        // Uses the same mask rules as AlarmsSheetLayout: bit 2 drops the attributes and bit 4 sets
        // defStyleAttr to 0.
        this(context, (defaultsMask & 2) != 0 ? null : attributeSet, (defaultsMask & 4) != 0 ? 0 : defStyleAttr);
    }
}
