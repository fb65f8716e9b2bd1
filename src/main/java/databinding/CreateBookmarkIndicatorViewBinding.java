/*
 * Binds the bookmark indicator layout: inflate builds the FrameLayout tree, and the constructor
 * looks up its circular progress indicator once so callers can reach it as a field.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.velvoza.mobile.R;

/** View binding of layout/create_bookmark_indicator_view.xml (written by hand: the build makes no bindings). */
public final class CreateBookmarkIndicatorViewBinding implements ViewBinding {
  private final FrameLayout rootView;
  public final CircularProgressIndicator progressIndicator;

  private CreateBookmarkIndicatorViewBinding(FrameLayout rootView) {
    this.rootView = rootView;
    // findViewById returns null when the layout has no view with this id, and the field then stays
    // null.
    this.progressIndicator = rootView.findViewById(R.id.progress_indicator);
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static CreateBookmarkIndicatorViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The view is attached to the parent by hand after inflation, so the value handed to the
    // constructor is always the layout's own FrameLayout and never the parent.
    View root = inflater.inflate(R.layout.create_bookmark_indicator_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new CreateBookmarkIndicatorViewBinding((FrameLayout) root);
  }
}
