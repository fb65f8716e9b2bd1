/*
 * A spinner that reports two extra events. performClick tells an optional listener before the
 * usual click handling runs. setSelection calls the item-selected listener itself when the
 * requested position equals the last one recorded, so callers hear about repeat selections too.
 * lastSelectedPosition changes only inside setSelection.
 */
package com.velvoza.mobile.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

import kotlin.jvm.internal.Intrinsics;

public final class CustomSpinner extends AppCompatSpinner {
  /**
   * Position passed to the last setSelection call; it starts at 0, so setSelection(0) on a new
   * spinner counts as a repeat.
   */
  private int lastSelectedPosition;
  private OnPerformClickListener performClickListener;

  public CustomSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
    Intrinsics.checkNotNullParameter(context, "context");
  }

  public final OnPerformClickListener getPerformClickListener() {
    return this.performClickListener;
  }

  @Override
  public boolean performClick() {
    // The hook fires before super.performClick, so it runs ahead of whatever the spinner does on a
    // click.
    OnPerformClickListener onPerformClickListener = this.performClickListener;
    if (onPerformClickListener != null) {
      onPerformClickListener.onPerformClick();
    }
    return super.performClick();
  }

  public final void setPerformClickListener(OnPerformClickListener onPerformClickListener) {
    this.performClickListener = onPerformClickListener;
  }

  @Override
  public void setSelection(int position) {
    AdapterView.OnItemSelectedListener onItemSelectedListener;
    super.setSelection(position);

    // Re-selecting the same position still notifies the listener
    if (this.lastSelectedPosition == getSelectedItemPosition() && (onItemSelectedListener = getOnItemSelectedListener()) != null) {
      onItemSelectedListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
    }
    this.lastSelectedPosition = position;
  }

  public interface OnPerformClickListener {
    void onPerformClick();
  }
}
