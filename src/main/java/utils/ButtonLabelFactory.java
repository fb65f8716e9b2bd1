/*
 * Finds the FragmentActivity behind a context, such as a view's context, by walking down its chain
 * of base contexts.
 */
package utils;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.fragment.app.FragmentActivity;

/** Context helpers. */
public final class ButtonLabelFactory {
  private ButtonLabelFactory() {
  }

  /** The FragmentActivity a (possibly wrapped) view context belongs to, or null. */
  public static FragmentActivity findFragmentActivity(Context context) {
    // An activity is itself a ContextWrapper, so the check inside the loop catches it. The first
    // context that isn't a wrapper ends the walk with null.
    while (context instanceof ContextWrapper) {
      if (context instanceof FragmentActivity) {
        return (FragmentActivity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }
}
