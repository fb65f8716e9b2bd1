/*
 * Binds the create-bookmark layout: inflate builds the FrameLayout tree, and the constructor looks
 * up its image button and progress bar once so callers can reach them as fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.viewbinding.ViewBinding;

import com.velvoza.mobile.R;

/** View binding of layout/create_bookmark_view.xml (written by hand: the build makes no bindings). */
public final class CreateBookmarkViewBinding implements ViewBinding {
  private final FrameLayout rootView;
  public final ImageButton button;
  public final ProgressBar progress;

  private CreateBookmarkViewBinding(FrameLayout rootView) {
    this.rootView = rootView;
    this.button = rootView.findViewById(R.id.button);
    this.progress = rootView.findViewById(R.id.progress);
  }

  @Override
  public FrameLayout getRoot() {
    return rootView;
  }

  public static CreateBookmarkViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The view is inflated with attach false and added afterwards, so the returned root is the
    // inflated view; a null parent with attachToParent true throws.
    View root = inflater.inflate(R.layout.create_bookmark_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The cast requires the layout's root element to be a FrameLayout.
    return new CreateBookmarkViewBinding((FrameLayout) root);
  }
}
