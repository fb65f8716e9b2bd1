/*
 * Bottom sheet that previews one alarm: its title, source and time, plus either its state text or
 * a tap target and a button leading to all alarms. The sheet's BottomSheetBehavior is looked up on
 * attach and starts hidden. Each layout pass then sets its peek height to the view's full height,
 * so show, which sets the collapsed state, reveals the whole sheet. Callers supply the listeners
 * for both buttons and may record whether the sheet was opened from a cluster; that flag is only
 * stored here.
 */
package com.velvoza.mobile.alarms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.velvoza.mobile.R;

import actions.AlarmActions;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import utils.ButtonLabelFactory;

public final class AlarmsSheetLayout extends NestedScrollView {

    private final View mainLayout;

    private final TextView headerText;

    private final TextView titleText;

    private final TextView subtitleText;

    private final TextView infoText;

    private final View detailsArrow;

    private final Button viewAllAlarmsButton;

    private final Button viewClusterCamerasButton;

    private final String stateLabel;

    /**
     * Null until onAttachedToWindow, so show and hide called earlier do not move the sheet.
     */
    private BottomSheetBehavior behavior;

    private boolean openedFromCluster;

    public AlarmsSheetLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0, 4, (DefaultConstructorMarker) null);
    }

    private final String getStateText(Alarm alarm) {
        // For example, a label of State: and a state of Active give State: Active.
        return this.stateLabel + " " + alarm.getState();
    }

    private final String getSubtitle(Alarm alarm) {
        return alarm.getSourceName() + ", " + alarm.getTime();
    }

    /**
     * Nothing happens when the view's context yields no FragmentActivity or the alarm has no id.
     */
    private static final void onMainLayoutClicked(Alarm alarm, View view) {
        Intrinsics.checkNotNullParameter(alarm, "$alarm");
        FragmentActivity activity = ButtonLabelFactory.findFragmentActivity(view.getContext());
        if (activity != null) {
            String id = alarm.getId();
            if (id != null) {
                AlarmActions.openAlarmDetails(id, activity);
            }
        }
    }

    public final void hide() {
        BottomSheetBehavior bottomSheetBehavior = this.behavior;
        if (bottomSheetBehavior != null) {
            bottomSheetBehavior.setState(5);
        }
    }

    public final boolean isOpenedFromCluster() {
        return this.openedFromCluster;
    }

    public final void show(final Alarm alarm, boolean showClusterCamerasButton, boolean showState) {
        Intrinsics.checkNotNullParameter(alarm, "alarm");
        View.OnClickListener onClickListener = null;
        this.titleText.setText(alarm.getTitle());
        this.subtitleText.setText(getSubtitle(alarm));
        // In state mode the sheet is read-only: the info line replaces the arrow and the view-all
        // button, and the listener stays null, which clears any tap handler set by an earlier
        // show.
        if (showState) {
            this.infoText.setText(getStateText(alarm));
            this.infoText.setVisibility(0);
            this.detailsArrow.setVisibility(8);
            this.viewAllAlarmsButton.setVisibility(8);
        } else {
            this.infoText.setVisibility(8);
            this.detailsArrow.setVisibility(0);
            this.viewAllAlarmsButton.setVisibility(0);
            onClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AlarmsSheetLayout.onMainLayoutClicked(alarm, view);
                }
            };
        }
        this.mainLayout.setOnClickListener(onClickListener);
        // 0 and 8 are View.VISIBLE and View.GONE, so a hidden cluster button takes no space.
        this.viewClusterCamerasButton.setVisibility(showClusterCamerasButton ? 0 : 8);
        BottomSheetBehavior bottomSheetBehavior = this.behavior;
        if (bottomSheetBehavior != null) {
            // 4 is STATE_COLLAPSED; since the peek height equals the view's height, collapsed
            // shows the full content.
            bottomSheetBehavior.setState(4);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(this);
        // Hideable is set before asking for 5, STATE_HIDDEN, so the sheet starts out of sight.
        sheetBehavior.setHideable(true);
        sheetBehavior.setState(5);
        this.behavior = sheetBehavior;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        BottomSheetBehavior bottomSheetBehavior = this.behavior;
        if (bottomSheetBehavior != null) {
            // Recomputed on every layout, so the peek height follows content changed by show;
            // skipCollapsed makes a hide from expanded go straight to hidden.
            bottomSheetBehavior.setPeekHeight(getHeight());
        }
        BottomSheetBehavior bottomSheetBehavior2 = this.behavior;
        if (bottomSheetBehavior2 != null) {
            bottomSheetBehavior2.setSkipCollapsed(true);
        }
    }

    public final void setOpenedFromCluster(boolean openedFromCluster) {
        this.openedFromCluster = openedFromCluster;
    }

    public final void setViewAllAlarmsOnClickListener(View.OnClickListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.viewAllAlarmsButton.setOnClickListener(listener);
    }

    public final void setViewAllCamerasOnClickListener(View.OnClickListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.viewClusterCamerasButton.setOnClickListener(listener);
    }

    public AlarmsSheetLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        String string = context.getString(R.string.alarms_state);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        this.stateLabel = string;
        // The layout is inflated into this view before any findViewById, so every view field comes
        // from alarm_sheet_layout.
        View.inflate(context, R.layout.alarm_sheet_layout, this);
        this.mainLayout = findViewById(R.id.alarm_details_main_layout);
        this.headerText = (TextView) findViewById(R.id.alarm_details_header);
        this.titleText = (TextView) findViewById(R.id.alarm_title_text);
        this.subtitleText = (TextView) findViewById(R.id.alarm_subtitle_text);
        this.infoText = (TextView) findViewById(R.id.alarm_info_text);
        this.detailsArrow = findViewById(R.id.alarm_details_arrow);
        this.viewAllAlarmsButton = (Button) findViewById(R.id.view_all_alarms_btn);
        this.viewClusterCamerasButton = (Button) findViewById(R.id.view_cluster_cameras_btn);
    }

    public AlarmsSheetLayout(Context context, AttributeSet attributeSet, int defStyleAttr, int defaultsMask, DefaultConstructorMarker marker) {
        // Bit 2 of the mask drops the attribute set and bit 4 sets defStyleAttr to 0; the
        // two-argument constructor passes 4, so it keeps its attributes and uses 0.
        this(context, (defaultsMask & 2) != 0 ? null : attributeSet, (defaultsMask & 4) != 0 ? 0 : defStyleAttr);
    }
}
