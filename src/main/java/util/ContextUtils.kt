/*
 * Reads boolean theme attributes from a context.
 */
package util

import android.content.Context
import android.util.TypedValue

object ContextUtils {
    /** True when the context's theme lays the action bar over the content (windowActionBarOverlay). */
    @JvmStatic
    fun hasOverlaidActionBar(context: Context): Boolean {
        val tv = TypedValue()
        // resolveAttribute returns false when the theme lacks the attribute; when it resolves, a
        // non-zero data means true.
        return context.theme.resolveAttribute(androidx.appcompat.R.attr.windowActionBarOverlay, tv, true) && tv.data != 0
    }
}
