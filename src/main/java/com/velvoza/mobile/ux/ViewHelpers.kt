/*
 * Small view extensions, plus a parser that turns a displayed audio source or playback speed label
 * back into its integer index.
 */
package com.velvoza.mobile.ux

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import com.velvoza.mobile.R

fun TextView.setTextColorRes(@ColorRes id: Int) {
    // Context.getColor exists from API 23. Older versions fall back to the deprecated
    // Resources.getColor.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        setTextColor(context.getColor(id))
    } else {
        @Suppress("DEPRECATION")
        setTextColor(context.resources.getColor(id))
    }
}

fun View.setVisible(visible: Boolean) {
    // GONE rather than INVISIBLE, so a hidden view takes no layout space.
    visibility = if (visible) View.VISIBLE else View.GONE
}

// Audio source labels map to 0..3, playback speed labels map to 0..6
fun parseAudioOption(context: Context, text: String): Int {
    // The first matching label wins, and both kinds share small numbers, so the caller must know
    // which kind of label it passed. For example, the speed_4_0 label returns 4, and speed_1_0 and
    // normal_txt both return 2. Any unlisted text throws a RuntimeException.
    return when (text) {
        context.getString(R.string.audio_source_all) -> 0
        context.getString(R.string.audio_source_microphone) -> 1
        context.getString(R.string.audio_source_speaker) -> 2
        context.getString(R.string.audio_off) -> 3
        context.getString(R.string.speed_0_1) -> 0
        context.getString(R.string.speed_0_5) -> 1
        context.getString(R.string.speed_1_0) -> 2
        context.getString(R.string.normal_txt) -> 2
        context.getString(R.string.speed_2_0) -> 3
        context.getString(R.string.speed_4_0) -> 4
        context.getString(R.string.speed_8_0) -> 5
        context.getString(R.string.speed_16_0) -> 6
        else -> throw RuntimeException("NOT A PROPER TEXT IS USED TO GET AUDIO SOURCE - $text")
    }
}
