/*
 * A timeline marker that inflates view_marker into itself and, once at construction, styles its
 * date and hour labels, rounded box and center line from XML attributes. After that, setTime
 * formats a millisecond timestamp with the current date and hour formats. setDateFormat and
 * setHourFormat only swap the formatter, so they change the next setTime call and not text already
 * shown. Clicks on the marker are taken only by the date/hour box.
 */
package com.velvoza.mobile.timeline.marker

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.velvoza.mobile.R
import java.text.DateFormat
import java.util.Calendar

class MarkerView(ctx: Context, attrs: AttributeSet) : ConstraintLayout(ctx, attrs) {

    private lateinit var dateTextView: TextView
    private lateinit var hourTextView: TextView
    private lateinit var dateHourHolder: LinearLayout
    lateinit var centerLine: View
    private var dateFormat: DateFormat
    private var hourFormat: DateFormat

    init {
        // The date format follows the device's locale date setting for this context, while the
        // hour format is the default java.text time instance.
        dateFormat = android.text.format.DateFormat.getDateFormat(context)
        hourFormat = DateFormat.getTimeInstance()

        // The integer indices below are positions in the R.styleable.MarkerView array, so
        // reordering that array changes which attribute each read returns.
        val styleableAttributes = context.obtainStyledAttributes(attrs, R.styleable.MarkerView)
        // A missing string attribute becomes empty text rather than null.
        val date = styleableAttributes.getString(2) ?: ""
        // A size of 0f means the attribute was not given, and the checks further down then keep
        // the layout's own text size.
        val dateSize = styleableAttributes.getDimension(5, 0f)
        val dateColor = styleableAttributes.getColor(
            4,
            resources.getColor(R.color.timeLineMarkerTextColor, null)
        )
        val hour = styleableAttributes.getString(7) ?: ""
        val hourSize = styleableAttributes.getDimension(9, 0f)
        val hourColor = styleableAttributes.getColor(
            8,
            resources.getColor(R.color.timeLineMarkerTextColor, null)
        )
        val boxColor = styleableAttributes.getColor(
            3,
            resources.getColor(R.color.timelineMarkerBaseColor, null)
        )
        val boxRadius = styleableAttributes.getDimension(6, 0f)
        val timelineColor = styleableAttributes.getColor(
            1,
            resources.getColor(R.color.timelineMarkerBaseColor, null)
        )
        val showDate = styleableAttributes.getBoolean(10, true)

        val inflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        // With attachToRoot set to true, the inflated children become children of this view, so
        // every findViewById below must run after this call.
        inflater.inflate(R.layout.view_marker, this, true)

        dateHourHolder = findViewById(R.id.date_hour_holder)
        // GONE, not INVISIBLE, so a hidden date/hour box takes no space in the layout.
        if(showDate) {
            dateHourHolder.visibility = View.VISIBLE
        } else {
            dateHourHolder.visibility = View.GONE
        }
        dateTextView = findViewById(R.id.date)
        hourTextView = findViewById(R.id.hour)

        centerLine = findViewById(R.id.center_line)

        dateTextView.text = date

        if (dateSize != 0f) {
            // getDimension already returned pixels, so COMPLEX_UNIT_PX keeps the size from being
            // scaled again.
            dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateSize)
        }
        dateTextView.setTextColor(dateColor)

        hourTextView.text = hour
        if (hourSize != 0f) {
            hourTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, hourSize)
        }
        hourTextView.setTextColor(hourColor)

        val baseGradient = GradientDrawable()
        baseGradient.setColor(ColorStateList.valueOf(boxColor))
        // The eight values are x/y radius pairs for the four corners, and all are the same, so
        // every corner is rounded equally.
        baseGradient.cornerRadii = floatArrayOf(
            boxRadius,
            boxRadius,
            boxRadius,
            boxRadius,
            boxRadius,
            boxRadius,
            boxRadius,
            boxRadius
        )

        dateHourHolder.background = baseGradient
        centerLine.setBackgroundColor(timelineColor)
        // Recycled only after the last attribute read, because the TypedArray must not be used
        // after this.
        styleableAttributes.recycle()
    }

    fun setTime(time: Long) {
        // java.text.DateFormat accepts a Number and reads it as milliseconds since the epoch, so
        // the Long is passed straight in.
        hourTextView.text = hourFormat.format(time)
        dateTextView.text = dateFormat.format(time).toString()
    }

    fun setTime(calendar: Calendar) {
        setTime(calendar.timeInMillis)
    }

    fun setDate(date: String) {
        dateTextView.text = date
    }

    fun setDateFormat(format: DateFormat) {
        dateFormat = format
    }

    fun setHour(hour: String) {
        hourTextView.text = hour
    }

    fun setHourFormat(format: DateFormat) {
        hourFormat = format
    }

    /**
     * Clicks are routed to the date/hour box, so taps on the center line or on empty space do not
     * fire the listener.
     */
    override fun setOnClickListener(l: OnClickListener?) = dateHourHolder.setOnClickListener(l)

    override fun setVisibility(visibility: Int) {
        // Any running animation is stopped before the visibility changes, so an animation cannot
        // keep drawing the view or override the new state.
        clearAnimation()
        super.setVisibility(visibility)
    }
}
