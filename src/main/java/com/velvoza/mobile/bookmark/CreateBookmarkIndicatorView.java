/*
 * Progress indicator for saving a bookmark, shown in one of three states: saving, success or
 * failure. Each constructor inflates the layout into this view, starts in SAVING_STATE and draws
 * it. setState stores a new state and redraws through updateAppearance, which sets the background
 * image, mode, progress and color of the single progress indicator.
 */
package com.velvoza.mobile.bookmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.velvoza.mobile.R;

import databinding.CreateBookmarkIndicatorViewBinding;

public final class CreateBookmarkIndicatorView extends ConstraintLayout {
   private final CreateBookmarkIndicatorViewBinding binding;
   /**
    * Must not be null, because switching on a null enum in updateAppearance throws
    * NullPointerException.
    */
   private CreateBookmarkIndicatorView.IndicatorState currentState;
   /**
    * Holds no members; it exists only as this single static instance.
    */
   public static final CreateBookmarkIndicatorView.Companion Companion = new CreateBookmarkIndicatorView.Companion();

   public CreateBookmarkIndicatorView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      CreateBookmarkIndicatorViewBinding inflated = CreateBookmarkIndicatorViewBinding.inflate(LayoutInflater.from(this.getContext()), this, true);
      this.binding = inflated;
      this.currentState = CreateBookmarkIndicatorView.IndicatorState.SAVING_STATE;
      this.updateAppearance();
   }

   public CreateBookmarkIndicatorView(Context context, AttributeSet attrs) {
      super(context, attrs);
      CreateBookmarkIndicatorViewBinding inflated = CreateBookmarkIndicatorViewBinding.inflate(LayoutInflater.from(this.getContext()), this, true);
      this.binding = inflated;
      this.currentState = CreateBookmarkIndicatorView.IndicatorState.SAVING_STATE;
      this.updateAppearance();
   }

   public final CreateBookmarkIndicatorView.IndicatorState getCurrentState() {
      return this.currentState;
   }

   public final void setState(CreateBookmarkIndicatorView.IndicatorState state) {
      this.currentState = state;
      this.updateAppearance();
   }

   private void updateAppearance() {
      // Every branch sets background, mode and color; the saving branch sets no progress and
      // relies on indeterminate mode, so any 100 left from a success or failure is not what it
      // draws.
      switch (this.currentState) {
         case SAVING_STATE:
            this.binding.progressIndicator.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_bookmark_indicator));
            this.binding.progressIndicator.setIndeterminate(true);
            this.binding.progressIndicator.setIndicatorColor(ContextCompat.getColor(this.getContext(), R.color.progress_color));
            break;
         case SUCCESS_STATE:
            this.binding.progressIndicator.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_indicator_success));
            // Indeterminate mode is turned off before progress is set, so the fixed value 100 is
            // what the indicator draws.
            this.binding.progressIndicator.setIndeterminate(false);
            this.binding.progressIndicator.setProgress(100);
            this.binding.progressIndicator.setIndicatorColor(ContextCompat.getColor(this.getContext(), R.color.success_operation));
            break;
         case FAIL_STATE:
         // FAIL_STATE and any other value share the failure look, so only SAVING_STATE and
         // SUCCESS_STATE differ from it.
         default:
            this.binding.progressIndicator.setBackground(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_indicator_failure));
            this.binding.progressIndicator.setIndeterminate(false);
            this.binding.progressIndicator.setProgress(100);
            this.binding.progressIndicator.setIndicatorColor(ContextCompat.getColor(this.getContext(), R.color.failure_operation));
      }

   }

   public static enum IndicatorState {
      SAVING_STATE,
      SUCCESS_STATE,
      FAIL_STATE;
   }

   /**
    * The private constructor means only the static field creates an instance.
    */
   public static final class Companion {
      private Companion() {
      }
   }
}
