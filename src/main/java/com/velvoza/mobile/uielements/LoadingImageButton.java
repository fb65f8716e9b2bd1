/*
 * A clickable layout holding an ImageButton and a ProgressBar that switches which one is shown
 * through showLoading and hideLoading, recording the choice in a loading flag. Click listeners and
 * images are passed to the inner ImageButton. performClick on the outer layout forwards to it only
 * while not loading.
 */
package com.velvoza.mobile.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.velvoza.mobile.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LoadingImageButton extends RelativeLayout {
  private final ImageButton imageButton;
  private boolean loading;
  private final ProgressBar progressBar;

  public LoadingImageButton(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    Intrinsics.checkNotNullParameter(context, "context");
    View.inflate(context, R.layout.image_button_with_loading, this);
    setClickable(true);
    this.imageButton = findViewById(R.id.imageButton);
    this.progressBar = findViewById(R.id.progressBar);
  }

  /**
   * Mask bit 2 replaces attributeSet with null, so the view can be built with no XML attributes.
   */
  public LoadingImageButton(Context context, AttributeSet attributeSet, int mask, DefaultConstructorMarker defaultArgsMarker) {
    this(context, (mask & 2) != 0 ? null : attributeSet);
  }

  public final void hideLoading() {
    this.loading = false;
    this.imageButton.setVisibility(0);
    this.progressBar.setVisibility(8);
  }

  public final void showLoading() {
    this.loading = true;
    this.imageButton.setVisibility(8);
    this.progressBar.setVisibility(0);
  }

  @Override
  public boolean performClick() {
    // If the layout's own click handling reports handled, the inner button is not clicked.
    // Otherwise the inner button is clicked only when loading is false, so programmatic clicks do
    // nothing while the bar shows.
    return super.performClick() || (!this.loading && this.imageButton.performClick());
  }

  public final void setImageResource(int resId) {
    this.imageButton.setImageResource(resId);
  }

  @Override
  public void setOnClickListener(View.OnClickListener listener) {
    this.imageButton.setOnClickListener(listener);
  }
}
