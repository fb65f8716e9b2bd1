/*
 * Maps seekbar positions 0..n-1 onto a list of interval names. setIntervals must come before
 * setProgress(String), which looks the name up in that list.
 */
package com.velvoza.mobile.uielements

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

/**
 * A seekbar whose steps are named intervals; moving it reports the interval's name.
 */
class IntervalSeekbar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs) {

    interface IntervalChangeListener {
        fun onIntervalChanged(newInterval: String)
    }

    private var intervals: List<String> = emptyList()
    private var listener: IntervalChangeListener? = null

    init {
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The size check guards an empty or shorter list. fromUser is not checked, so
                // changes made through the inherited setProgress(Int) are reported as well.
                if (progress < intervals.size) listener?.onIntervalChanged(intervals[progress])
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    fun setIntervals(intervals: List<String>) {
        this.intervals = intervals
        // Five intervals give max 4; an empty list gives 0.
        max = maxOf(0, intervals.size - 1)
    }

    /** Shows the named interval (the first for a name not among them) without reporting it. */
    fun setProgress(interval: String) {
        val current = listener
        // Setting progress calls onProgressChanged at once, which finds no listener; the listener
        // is put back afterwards.
        listener = null
        progress = maxOf(0, intervals.indexOf(interval))
        listener = current
    }

    fun setListener(listener: IntervalChangeListener) {
        this.listener = listener
    }
}
