/*
 * A frame that shows a failure message with an optional button, inflated from a layout and
 * configured from XML attributes. The constructor sets defaults (empty texts and a visible
 * button). Then applyAttributes inflates the layout, binds the title and button views, and
 * overrides the title text, button text and button visibility from the styled attributes. Each
 * text and visibility setter stores the value and applies it to the bound view at once.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvoza.mobile.R;

import kotlin.jvm.internal.Intrinsics;

public final class LoadingFailedView extends FrameLayout {
  public Button button;
  private boolean buttonIsVisible;
  private String buttonText;
  public TextView titleView;
  private String titleText;

  public LoadingFailedView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    // Defaults that stay in place when attributes leave a value unset; applyAttributes runs
    // afterwards and replaces them.
    this.titleText = "";
    this.buttonText = "";
    this.buttonIsVisible = true;
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(attributeSet, "attrs");
    applyAttributes(attributeSet);
  }

  private final void applyAttributes(AttributeSet attributeSet) {
    View.inflate(getContext(), R.layout.loading_failed_view_layout, this);
    // The views must be bound before the attributes are read, since setTitleText and setButtonText
    // write straight to them.
    setTitle((TextView) findViewById(R.id.loading_failed_title));
    setButton((Button) findViewById(R.id.loading_failed_button));
    if (attributeSet != null) {
      // Indexes 2, 1 and 0 follow the order of R.styleable.LoadingFailedView and must change
      // with it.
      TypedArray array = getContext().obtainStyledAttributes(attributeSet, R.styleable.LoadingFailedView);
      Intrinsics.checkNotNullExpressionValue(array, "obtainStyledAttributes(...)");
      String titleValue = array.getString(2);
      // A missing attribute gives null, which is turned into an empty string so the setters'
      // not-null checks pass.
      if (titleValue == null) {
        titleValue = "";
      }
      setTitleText(titleValue);
      String buttonValue = array.getString(1);
      if (buttonValue == null) {
        buttonValue = "";
      }
      setButtonText(buttonValue);
      // A missing visibility attribute defaults to true, leaving the button shown.
      setButtonIsVisible(array.getBoolean(0, true));
      // recycle returns the TypedArray to the framework, so it must not be used afterwards.
      array.recycle();
    }
  }

  public final Button getButton() {
    Button button = this.button;
    if (button != null) {
      return button;
    }
    Intrinsics.throwUninitializedProperty("button");
    return null;
  }

  public final boolean getButtonIsVisible() {
    return this.buttonIsVisible;
  }

  public final String getButtonText() {
    return this.buttonText;
  }

  public final TextView getTitle() {
    TextView textView = this.titleView;
    if (textView != null) {
      return textView;
    }
    Intrinsics.throwUninitializedProperty("title");
    return null;
  }

  public final String getTitleText() {
    return this.titleText;
  }

  public final void setButton(Button button) {
    Intrinsics.checkNotNullParameter(button, "<set-?>");
    this.button = button;
  }

  public final void setButtonIsVisible(boolean visible) {
    this.buttonIsVisible = visible;
    // 0 is View.VISIBLE and 8 is View.GONE, so a hidden button also takes no space in the layout.
    getButton().setVisibility(visible ? 0 : 8);
  }

  public final void setButtonText(String value) {
    Intrinsics.checkNotNullParameter(value, "value");
    this.buttonText = value;
    getButton().setText(value);
  }

  public final void setTitle(TextView textView) {
    Intrinsics.checkNotNullParameter(textView, "<set-?>");
    this.titleView = textView;
  }

  public final void setTitleText(String value) {
    Intrinsics.checkNotNullParameter(value, "value");
    this.titleText = value;
    getTitle().setText(value);
  }
}
