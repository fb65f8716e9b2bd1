/*
 * Builds button labels as a Spannable in which a placeholder character next to the text carries an
 * ImageSpan that draws the icon.
 */
package labels;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import androidx.core.content.ContextCompat;

/** Builds a button label: the text, with the icon (a drawable id, may be null) in front of it. */
public final class ButtonLabelFactory {
  private ButtonLabelFactory() {
  }

  /** spaces: blanks between icon and text; iconFirst: icon before (true) or after (false) the text. */
  public static Spannable buildLabel(Context context, String text, Integer icon, int spaces, boolean iconFirst) {
    // Without an icon the text is returned alone, and spaces and iconFirst are ignored.
    if (icon == null) {
      return new SpannableString(text);
    }
    StringBuilder gap = new StringBuilder();
    for (int i = 0; i < spaces; i++) {
      gap.append(' ');
    }
    // The asterisk only reserves one character for the image. For example, text "Play" with 2
    // spaces gives "*  Play" with the icon first, or "Play  *" with the icon last, and then at is
    // 6.
    String label = iconFirst ? "*" + gap + text : text + gap + "*";
    SpannableString spannable = new SpannableString(label);
    Drawable drawable = ContextCompat.getDrawable(context, icon);
    // If the drawable can't be loaded, no span is set and the asterisk shows as plain text.
    if (drawable != null) {
      // ImageSpan draws the drawable within its bounds, so these bounds give it its intrinsic
      // size.
      drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
      int at = iconFirst ? 0 : label.length() - 1;
      spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), at, at + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return spannable;
  }
}
