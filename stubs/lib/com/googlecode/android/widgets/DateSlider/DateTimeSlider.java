// Stand-in for the DateSlider widget's DateTimeSlider (com.googlecode.android.widgets.DateSlider),
// which Maven Central does not serve. Own code, written from the app's callers (PlaybackActivity,
// CreateInvestigationActivity): a DateSlider that picks the day, hour and minute.
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;
import java.util.Calendar;

public class DateTimeSlider extends DateSlider {
    public DateTimeSlider(Context context, OnDateSetListener l, Calendar initialTime) {
        super(context, l, initialTime,
                new int[] {Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE},
                new String[] {"EEE d MMM", "HH", "mm"});
    }
}
