/*
 * A spinner that keeps its own adapter, item listener and last selected position so that refresh
 * can rebuild it. refresh reattaches the adapter, swaps the listener and reapplies the remembered
 * position. setAdapterAndListener stores both values, sets the drop-down row layout and calls
 * refresh. setSelection keeps lastSelectedTypePosition in step with every selection.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.velvoza.mobile.R;

import kotlin.jvm.internal.Intrinsics;

public final class FilterSpinner extends AppCompatSpinner {
  private ArrayAdapter adapter;
  private AdapterView.OnItemSelectedListener itemListener;
  private int lastSelectedTypePosition;

  public FilterSpinner(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(attributeSet, "attributeSet");
  }

  /**
   * Posted from refresh, it runs on a later UI-thread pass and puts the stored listener back.
   */
  private static final void restoreListener(FilterSpinner filterSpinner) {
    Intrinsics.checkNotNullParameter(filterSpinner, "this$0");
    filterSpinner.setOnItemSelectedListener(filterSpinner.itemListener);
  }

  public final void refresh() {
    setAdapter(this.adapter);
    // On the first refresh no listener is attached, so the stored one is set and hears the
    // selection. On a later refresh the attached listener is removed, setSelection runs without
    // it, and the posted restoreListener reattaches it.
    setOnItemSelectedListener(getOnItemSelectedListener() == null ? this.itemListener : null);
    setSelection(this.lastSelectedTypePosition);

    if (getOnItemSelectedListener() == null) {
      FilterSpinner spinner = this;
      post(() -> restoreListener(spinner));
    }
  }

  public final void setAdapterAndListener(AdapterView.OnItemSelectedListener listener, ArrayAdapter adapter) {
    Intrinsics.checkNotNullParameter(listener, "listener");
    Intrinsics.checkNotNullParameter(adapter, "adapter");
    this.adapter = adapter;
    this.itemListener = listener;
    if (adapter != null) {
      adapter.setDropDownViewResource(R.layout.spinner_drop_down_view);
    }
    refresh();
  }

  public final ArrayAdapter<String> getArrayAdapter() {
    return this.adapter;
  }

  public final AdapterView.OnItemSelectedListener getItemSelectedListener() {
    return this.itemListener;
  }

  public final int getLastSelectedTypePosition() {
    return this.lastSelectedTypePosition;
  }

  public final void setArrayAdapter(ArrayAdapter<String> arrayAdapter) {
    this.adapter = arrayAdapter;
  }

  public final void setItemSelectedListener(AdapterView.OnItemSelectedListener onItemSelectedListener) {
    this.itemListener = onItemSelectedListener;
  }

  public final void setLastSelectedTypePosition(int position) {
    this.lastSelectedTypePosition = position;
  }

  @Override
  public void setSelection(int position) {
    super.setSelection(position);
    // Recording the position here means any caller's setSelection is remembered, and refresh
    // reapplies that same position.
    this.lastSelectedTypePosition = position;
  }
}
