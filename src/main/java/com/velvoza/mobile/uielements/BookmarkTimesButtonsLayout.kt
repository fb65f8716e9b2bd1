/*
 * A three-button ButtonsLayout whose buttons show a start, an event and an end timestamp, each as
 * a time line above a date line. Setting a time stores it and relabels only that button.
 * setSelectedTime and getSelectedTime use the base class's selectedIndex to pick which of the
 * three values to write or read. The base class also builds the labels through getButtonLabel when
 * it creates the buttons on attach, so times set earlier show up then.
 */
package com.velvoza.mobile.uielements

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.res.ResourcesCompat
import com.velvoza.mobile.R
import java.text.DateFormat

class BookmarkTimesButtonsLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = R.attr.buttonsLayoutStyle,
    defStyleRes: Int = R.style.BookmarkTimesButtonsLayoutDefaultStyle
) : ButtonsLayout(context, attrs, defStyle, defStyleRes) {
    /**
     * The setter relabels button 0. Before the buttons exist, updateButtonText returns early and
     * the value is shown when the button is created.
     */
    var startTime: Long = 0
        set(value) {
            field = value
            updateButtonText(0)
        }

    private var eventTime: Long = 0

    private var endTime: Long = 0

    private var dateFormat: DateFormat
    private var timeFormat: DateFormat

    /**
     * This field takes over the base class's count through the overridden getter and setter, so
     * the base layout creates three buttons.
     */
    private var buttonsCount = 3

    init {
        dateFormat = android.text.format.DateFormat.getDateFormat(context)
        timeFormat = DateFormat.getTimeInstance()
    }

    override fun getButtonsCount(): Int {
        return buttonsCount
    }

    fun setEndTime(endTime: Long) {
        this.endTime = endTime
        updateButtonText(2)
    }

    fun setEventTime(eventTime: Long) {
        this.eventTime = eventTime
        updateButtonText(1)
    }

    fun getEventTime(): Long {
        return eventTime
    }

    fun getEndTime(): Long {
        return endTime
    }

    /**
     * Does nothing when there is no selection or the selected index is outside 0..2.
     */
    fun setSelectedTime(time: Long) {
        when (selectedIndex) {
            0 -> startTime = time
            1 -> setEventTime(time)
            2 -> setEndTime(time)
        }
    }

    /**
     * Returns null when there is no selection or the index is outside 0..2.
     */
    fun getSelectedTime(): Long? = selectedIndex?.let { selectedIndex ->
        when (selectedIndex) {
            0 -> startTime
            1 -> eventTime
            2 -> endTime
            else -> null
        }
    }

    override fun setButtonsCount(buttonsCount: Int) {
        this.buttonsCount = buttonsCount
    }

    override fun getButtonLabel(index: Int): String {
        val time: Long
        when (index) {
            0 -> time = startTime
            1 -> time = eventTime
            2 -> time = endTime
            else -> time = 0
        }
        // An unset time is 0, which formats as the epoch in the local time zone.
        return timeFormat.format(time) + "\n" + dateFormat.format(time)
    }

    override fun getButtonIcon(index: Int) = when (index) {
        0 -> ResourcesCompat.getDrawable(resources, R.drawable.ic_bmk_start_time, context.theme)
        1 -> ResourcesCompat.getDrawable(resources, R.drawable.ic_bmk_event_time, context.theme)
        2 -> ResourcesCompat.getDrawable(resources, R.drawable.ic_bmk_end_time, context.theme)
        else -> null
    }

    private fun updateButtonText(index: Int) {
        // getButtonView returns null until the buttons have been created on attach.
        val buttonView = getButtonView(index) ?: return
        (buttonView.tag as ButtonLayoutViewHolder).textView.text = getButtonLabel(index)
    }
}
