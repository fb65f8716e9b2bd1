/*
 * Edit field whose maximum line count follows screen orientation, set once at construction and
 * again on every configuration change.
 */
package com.velvoza.mobile.bookmark;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class BookmarkEditText extends AppCompatEditText {
   public BookmarkEditText(Context ctx, AttributeSet attrs) {
      super(ctx, attrs);
      this.updateMaxLines();
   }

   public BookmarkEditText(Context ctx, AttributeSet attrs, int defStyleAttr) {
      super(ctx, attrs, defStyleAttr);
      this.updateMaxLines();
   }

   // Portrait allows more lines than landscape
   private void updateMaxLines() {
      byte maxLines;
      resolve: {
         Resources resources = this.getResources();
         if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            // Orientation 1 is Configuration.ORIENTATION_PORTRAIT, giving 4 lines; landscape,
            // undefined orientation, or missing resources or configuration all fall through to 2.
            if (configuration != null && configuration.orientation == 1) {
               maxLines = 4;
               break resolve;
            }
         }

         maxLines = 2;
      }

      this.setMaxLines(maxLines);
   }

   @Override
   protected void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // Recomputed on each change, so rotating the device switches between 4 and 2 lines without
      // recreating the view.
      this.updateMaxLines();
   }
}
