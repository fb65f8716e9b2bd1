/*
 * A compound view that wraps a MaterialButton and a ProgressBar inflated from a layout, and swaps
 * between a label state and a busy state. setText and setIcon store their value and rebuild the
 * label through ButtonLabelFactory. showProgress hides the label by drawing the stored text in
 * transparent color and shows the bar; hideProgress rebuilds the label and hides the bar. Click
 * listeners go to the inner button, and every method that touches the child views throws if they
 * were not found after inflation.
 */
package com.velvoza.mobile.uielements;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.android.material.button.MaterialButton;
import com.velvoza.mobile.R;

import kotlin.jvm.internal.Intrinsics;

import labels.ButtonLabelFactory;

public final class LoadingButton extends RelativeLayout {
  private MaterialButton button;
  private final int layoutResId;
  private ProgressBar savingProgressBar;
  private String text = "";
  private Integer icon;
  private Spannable displayText;

  /**
   * The argument picks the layout to inflate, which must contain views with ids button and
   * savingProgressbar for the later lookups to succeed.
   */
  public LoadingButton(Context context, int layoutResId) {
    super(context);
    Intrinsics.checkNotNullParameter(context, "context");
    this.layoutResId = R.layout.loading_button_layout;
    inflateLayout(layoutResId);
  }

  public LoadingButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    Intrinsics.checkNotNullParameter(context, "ctx");
    Intrinsics.checkNotNullParameter(attrs, "attrs");
    this.layoutResId = R.layout.loading_button_layout;
    inflateLayout(R.layout.loading_button_layout);
  }

  private final void inflateLayout(int layoutResId) {
    View.inflate(getContext(), layoutResId, this);
    this.button = findViewById(R.id.button);
    this.savingProgressBar = findViewById(R.id.savingProgressbar);
  }

  private final void refreshText() {
    // The label is rebuilt from both stored fields each time, so changing the text keeps the icon
    // and changing the icon keeps the text.
    Spannable spannable = ButtonLabelFactory.buildLabel(getContext(), this.text, this.icon, 1, true);
    this.displayText = spannable;

    MaterialButton materialButton = this.button;
    if (materialButton == null) {
      Intrinsics.throwUninitializedPropertyAccessException("button");
      materialButton = null;
    }
    materialButton.setText(spannable);
  }

  public final void hideProgress() {
    refreshText();
    ProgressBar progressBar = this.savingProgressBar;
    if (progressBar == null) {
      Intrinsics.throwUninitializedPropertyAccessException("savingProgressBar");
      progressBar = null;
    }
    // 8 is View.GONE, and the 0 in showProgress is View.VISIBLE.
    progressBar.setVisibility(8);
  }

  public final void showProgress() {
    // Built from the stored text only, so the icon that the label normally carries is not drawn
    // while the bar shows.
    SpannableString spannableString = new SpannableString(this.text);
    int length = spannableString.length();
    // Transparent text keeps the button's size while the progress bar is shown
    spannableString.setSpan(new ForegroundColorSpan(0), 0, length, 33);
    MaterialButton materialButton = this.button;
    ProgressBar progressBar = null;
    if (materialButton == null) {
      Intrinsics.throwUninitializedPropertyAccessException("button");
      materialButton = null;
    }
    materialButton.setText(spannableString);
    ProgressBar progressBar2 = this.savingProgressBar;
    if (progressBar2 == null) {
      Intrinsics.throwUninitializedPropertyAccessException("savingProgressBar");
    } else {
      progressBar = progressBar2;
    }
    progressBar.setVisibility(0);
  }

  public final void setIcon(Integer num) {
    this.icon = num;
    refreshText();
  }

  @Override
  public void setOnClickListener(View.OnClickListener listener) {
    // The listener goes to the inner button, so this layout itself keeps no click listener and
    // taps are handled by the button.
    View view = this.button;
    if (view == null) {
      Intrinsics.throwUninitializedPropertyAccessException("button");
      view = null;
    }
    view.setOnClickListener(listener);
  }

  public final void setText(String value) {
    Intrinsics.checkNotNullParameter(value, "text");
    this.text = value;
    refreshText();
  }
}
