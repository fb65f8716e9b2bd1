/*
 * Binds the bookmark time layout: inflate builds the view tree, and the private constructor looks
 * up the label and time TextViews once so callers use them as fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.velvoza.mobile.R;

/** View binding of layout/bookmark_time_view.xml (written by hand: the build makes no bindings). */
public final class BookmarkTimeViewBinding implements ViewBinding {
  private final LinearLayout rootView;
  public final LinearLayout container;
  public final TextView labelText;
  public final TextView timeText;

  private BookmarkTimeViewBinding(LinearLayout rootView) {
    this.rootView = rootView;
    // container is the root itself, not a child view, so both fields name the same LinearLayout.
    this.container = rootView;
    this.labelText = rootView.findViewById(R.id.label_text);
    this.timeText = rootView.findViewById(R.id.time_text);
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static BookmarkTimeViewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // The view is inflated detached and then added by hand, so the binding always wraps the
    // inflated root and never the parent; parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.bookmark_time_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return new BookmarkTimeViewBinding((LinearLayout) root);
  }
}
