/*
 * Labeled time stamp row. Each constructor picks a date format from the user's Android settings
 * and a default-locale time format, then inflates the layout into this view. setTime writes both
 * parts into the time text and keeps the raw value for getTime, which returns 0 until setTime is
 * first called. Click listeners go to the inner container rather than to the layout itself.
 */
package com.velvoza.mobile.bookmark;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.text.DateFormat;

import databinding.BookmarkTimeViewBinding;

public final class BookmarkTimeView extends LinearLayout {
   private final BookmarkTimeViewBinding binding;
   private DateFormat dateFormat;
   private DateFormat timeFormat;
   private long time;

   public BookmarkTimeView(Context ctx, AttributeSet attrs) {
      super(ctx, attrs);
      java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(this.getContext());
      this.dateFormat = format;
      format = java.text.DateFormat.getTimeInstance();
      this.timeFormat = format;
      // Passing this as parent with attach set to true makes the inflated layout a child of this
      // view.
      BookmarkTimeViewBinding inflated = BookmarkTimeViewBinding.inflate(LayoutInflater.from(this.getContext()), this, true);
      this.binding = inflated;
   }

   public BookmarkTimeView(Context ctx, AttributeSet attrs, int defStyleAttr) {
      super(ctx, attrs, defStyleAttr);
      java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(this.getContext());
      this.dateFormat = format;
      format = java.text.DateFormat.getTimeInstance();
      this.timeFormat = format;
      BookmarkTimeViewBinding inflated = BookmarkTimeViewBinding.inflate(LayoutInflater.from(this.getContext()), this, true);
      this.binding = inflated;
   }

   public final long getTime() {
      return this.time;
   }

   public final void setLabel(String label) {
      this.binding.labelText.setText(label);
   }

   public final void setLabelId(int labelId) {
      this.binding.labelText.setId(labelId);
   }

   public final void setLabelTextSize(float size) {
      this.binding.labelText.setTextSize(size);
   }

   @Override
   public void setOnClickListener(View.OnClickListener listener) {
      this.binding.container.setOnClickListener(listener);
   }

   public final void setTime(long time) {
      // The long is taken as epoch milliseconds and shown as the date, a dash with a space on each
      // side, then the time, with both formats applied to the same instant.
      this.binding.timeText.setText(this.dateFormat.format(time) + " - " + this.timeFormat.format(time));
      this.time = time;
   }

   public final void setTimeTextSize(float size) {
      this.binding.timeText.setTextSize(size);
   }
}
