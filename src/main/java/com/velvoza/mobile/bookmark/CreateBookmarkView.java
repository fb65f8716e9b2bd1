/*
 * Create-bookmark button that is swapped for a progress view while saving. Each constructor
 * inflates the layout into this view, starts in ENABLED_STATE and draws it. setState stores a
 * state, and updateAppearance shows either the button with the create or unauthorized image, or
 * only the progress. Enabling and click listeners are passed to the inner button.
 */
package com.velvoza.mobile.bookmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.velvoza.mobile.R;

import databinding.CreateBookmarkViewBinding;

public final class CreateBookmarkView extends ConstraintLayout {
   private final CreateBookmarkViewBinding binding;
   /**
    * Must not be null, since updateAppearance switches on it.
    */
   private CreateBookmarkView.ViewState currentState;

   public CreateBookmarkView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      CreateBookmarkViewBinding inflated = CreateBookmarkViewBinding.inflate(LayoutInflater.from(this.getContext()), this, true);
      this.binding = inflated;
      this.currentState = CreateBookmarkView.ViewState.ENABLED_STATE;
      this.updateAppearance();
   }

   public CreateBookmarkView(Context context, AttributeSet attrs) {
      super(context, attrs);
      CreateBookmarkViewBinding inflated = CreateBookmarkViewBinding.inflate(LayoutInflater.from(this.getContext()), this, true);
      this.binding = inflated;
      this.currentState = CreateBookmarkView.ViewState.ENABLED_STATE;
      this.updateAppearance();
   }

   public final CreateBookmarkView.ViewState getCurrentState() {
      return this.currentState;
   }

   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      // Reads isEnabled back after super so the button mirrors the stored value; a disabled button
      // is drawn at half opacity.
      this.binding.button.setEnabled(this.isEnabled());
      this.binding.button.setAlpha(this.isEnabled() ? 1.0F : 0.5F);
   }

   @Override
   public void setOnClickListener(View.OnClickListener listener) {
      // The listener sits on the button, so while SAVING_STATE hides the button no click reaches
      // the listener.
      this.binding.button.setOnClickListener(listener);
   }

   public final void setState(CreateBookmarkView.ViewState state) {
      this.currentState = state;
      this.updateAppearance();
   }

   private void updateAppearance() {
      switch (this.currentState) {
         case ENABLED_STATE:
            this.binding.button.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_create_bookmark));
            // 8 is View.GONE and 0 is View.VISIBLE, so exactly one of the button and the progress
            // is shown in each state.
            this.binding.progress.setVisibility(8);
            this.binding.button.setVisibility(0);
            break;
         case SAVING_STATE:
            this.binding.button.setVisibility(8);
            this.binding.progress.setVisibility(0);
            break;
         case INSUFFICIENT_RIGHTS_STATE:
         // INSUFFICIENT_RIGHTS_STATE shares this branch with any other value; it still shows the
         // button, only with the unauthorized image.
         default:
            this.binding.button.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_create_bookmark_unauthorized));
            this.binding.progress.setVisibility(8);
            this.binding.button.setVisibility(0);
      }

   }

   public static enum ViewState {
      ENABLED_STATE,
      SAVING_STATE,
      INSUFFICIENT_RIGHTS_STATE;
   }
}
