/*
 * A scrollable placeholder shown in place of a list when there is nothing to display, inflated
 * from a layout with an icon, title, description and action button. setState stores a State and
 * calls updateState. updateState hides the whole container for UNKNOWN and otherwise sets the
 * title, description and action label from string resources for that state. States with no action
 * get an empty action label, but the button's visibility is not changed here. The action listener
 * is attached directly to the action button, and no method here sets the icon view.
 */
package com.velvoza.mobile.ux;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.velvoza.mobile.R;

import kotlin.jvm.internal.Intrinsics;

public final class EmptyView extends NestedScrollView {
  /**
   * Which empty case is shown; UNKNOWN means none, and the container is hidden for it.
   */
  public enum State {
    UNKNOWN,
    NO_ITEMS_ON_SERVER,
    NO_CAMERAS_ON_SERVER,
    ALL_ITEMS_HIDDEN,
    NO_ITEMS_IN_FOLDER,
    NO_SEARCH_RESULTS
  }

  private Button actionButton;
  private View.OnClickListener actionListener;
  private TextView descriptionView;
  private ViewGroup layoutContainer;
  private ImageView iconView;
  private TextView titleView;
  /**
   * Starts as UNKNOWN, but updateState runs only from setState, so the container keeps the
   * visibility from its layout until the first setState call.
   */
  private EmptyView.State state = EmptyView.State.UNKNOWN;

  public EmptyView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(attributeSet, "attrs");
    // Views are bound in the constructor so setState and setActionListener can use them; both
    // throw if a lookup found nothing.
    bindViews();
  }

  private final void bindViews() {
    // Inflating with this view as root adds the layout as its child, and a NestedScrollView
    // accepts only one direct child.
    View.inflate(getContext(), R.layout.empty_view_layout, this);
    this.layoutContainer = (ViewGroup) findViewById(R.id.empty_view_layout);
    this.iconView = (ImageView) findViewById(R.id.empty_view_icon);
    this.titleView = (TextView) findViewById(R.id.empty_view_title);
    this.descriptionView = (TextView) findViewById(R.id.empty_view_description);
    this.actionButton = (Button) findViewById(R.id.empty_view_action);
  }

  private final void updateState() {
    ViewGroup viewGroup = this.layoutContainer;
    TextView action = null;
    if (viewGroup == null) {
      Intrinsics.throwUninitializedProperty("layout");
      viewGroup = null;
    }
    // 8 is View.GONE and 0 is View.VISIBLE, so setState(ALL_ITEMS_HIDDEN) shows the container
    // while setState(UNKNOWN) hides it.
    int visibility = (this.state == EmptyView.State.UNKNOWN) ? 8 : 0;
    viewGroup.setVisibility(visibility);
    EmptyView.State state = this.state;
    // Each state branch sets all three texts and returns, so no text from a previous state is left
    // behind.
    if (state == EmptyView.State.NO_ITEMS_ON_SERVER) {
      TextView titleView = this.titleView;
      if (titleView == null) {
        Intrinsics.throwUninitializedProperty("title");
        titleView = null;
      }
      titleView.setText(getResources().getString(R.string.empty_state_title_nothing_to_see));
      TextView descriptionView = this.descriptionView;
      if (descriptionView == null) {
        Intrinsics.throwUninitializedProperty("description");
        descriptionView = null;
      }
      descriptionView.setText(getResources().getString(R.string.empty_state_desc_no_items_on_server));
      TextView actionView = this.actionButton;
      if (actionView == null) {
        Intrinsics.throwUninitializedProperty("action");
      } else {
        action = actionView;
      }
      // Only the label text is cleared; the button's visibility is left as it was.
      action.setText("");

      return;
    }
    if (state == EmptyView.State.NO_CAMERAS_ON_SERVER) {
      TextView titleView = this.titleView;
      if (titleView == null) {
        Intrinsics.throwUninitializedProperty("title");
        titleView = null;
      }
      titleView.setText(getResources().getString(R.string.empty_state_title_nothing_to_see));
      TextView descriptionView = this.descriptionView;
      if (descriptionView == null) {
        Intrinsics.throwUninitializedProperty("description");
        descriptionView = null;
      }
      descriptionView.setText(getResources().getString(R.string.empty_state_desc_no_cameras_on_server));
      TextView actionView = this.actionButton;
      if (actionView == null) {
        Intrinsics.throwUninitializedProperty("action");
      } else {
        action = actionView;
      }
      action.setText("");

      return;
    }
    if (state == EmptyView.State.ALL_ITEMS_HIDDEN) {
      TextView titleView = this.titleView;
      if (titleView == null) {
        Intrinsics.throwUninitializedProperty("title");
        titleView = null;
      }
      titleView.setText(getResources().getString(R.string.empty_state_title_nothing_to_see));
      TextView descriptionView = this.descriptionView;
      if (descriptionView == null) {
        Intrinsics.throwUninitializedProperty("description");
        descriptionView = null;
      }
      descriptionView.setText(getResources().getString(R.string.empty_state_desc_all_items_hidden));
      TextView actionView = this.actionButton;
      if (actionView == null) {
        Intrinsics.throwUninitializedProperty("action");
      } else {
        action = actionView;
      }
      // Only ALL_ITEMS_HIDDEN and NO_ITEMS_IN_FOLDER give the button a label. What happens on a
      // tap is decided by the listener passed to setActionListener.
      action.setText(getResources().getString(R.string.empty_state_action_open_filters));

      return;
    }
    if (state == EmptyView.State.NO_ITEMS_IN_FOLDER) {
      TextView titleView = this.titleView;
      if (titleView == null) {
        Intrinsics.throwUninitializedProperty("title");
        titleView = null;
      }
      titleView.setText(getResources().getString(R.string.empty_state_title_nothing_to_see));
      TextView descriptionView = this.descriptionView;
      if (descriptionView == null) {
        Intrinsics.throwUninitializedProperty("description");
        descriptionView = null;
      }
      descriptionView.setText(getResources().getString(R.string.empty_state_desc_no_items_in_folder));
      TextView actionView = this.actionButton;
      if (actionView == null) {
        Intrinsics.throwUninitializedProperty("action");
      } else {
        action = actionView;
      }
      action.setText(getResources().getString(R.string.empty_state_action_go_back));

      return;
    }
    if (state == EmptyView.State.NO_SEARCH_RESULTS) {
      TextView titleView = this.titleView;
      if (titleView == null) {
        Intrinsics.throwUninitializedProperty("title");
        titleView = null;
      }
      // The search case is the only one with a title different from the other states.
      titleView.setText(getResources().getString(R.string.empty_state_title_no_results_found));
      TextView descriptionView = this.descriptionView;
      if (descriptionView == null) {
        Intrinsics.throwUninitializedProperty("description");
        descriptionView = null;
      }
      descriptionView.setText(getResources().getString(R.string.empty_state_desc_no_search_results));
      TextView actionView = this.actionButton;
      if (actionView == null) {
        Intrinsics.throwUninitializedProperty("action");
      } else {
        action = actionView;
      }
      action.setText("");

      return;
    }
    // Reached only for UNKNOWN, after the container was hidden; all three texts are cleared.
    TextView titleView = this.titleView;
    if (titleView == null) {
      Intrinsics.throwUninitializedProperty("title");
      titleView = null;
    }
    titleView.setText("");
    TextView descriptionView = this.descriptionView;
    if (descriptionView == null) {
      Intrinsics.throwUninitializedProperty("description");
      descriptionView = null;
    }
    descriptionView.setText("");
    TextView actionView = this.actionButton;
    if (actionView == null) {
      Intrinsics.throwUninitializedProperty("action");
    } else {
      action = actionView;
    }
    action.setText("");
  }

  public final View.OnClickListener getActionListener() {
    return this.actionListener;
  }

  public final EmptyView.State getState() {
    return this.state;
  }

  public final void setActionListener(View.OnClickListener onClickListener) {
    // The listener is also kept in a field so getActionListener can return it; passing null
    // removes the button's listener.
    this.actionListener = onClickListener;
    View view = this.actionButton;
    if (view == null) {
      Intrinsics.throwUninitializedProperty("action");
      view = null;
    }
    view.setOnClickListener(onClickListener);
  }

  public final void setState(EmptyView.State state) {
    // Setting the same state again still reruns updateState and rewrites all the texts.
    Intrinsics.checkNotNullParameter(state, "value");
    this.state = state;
    updateState();
  }
}
