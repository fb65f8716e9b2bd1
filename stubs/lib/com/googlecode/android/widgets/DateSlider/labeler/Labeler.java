// Stand-in for the labeler of the DateSlider widget (com.googlecode.android.widgets.DateSlider),
// which Maven Central does not serve. Own code, written from the app's callers (MainApplication,
// PlaybackActivity, CreateInvestigationActivity): it holds the locale and time zone the sliders'
// labels are written in.
package com.googlecode.android.widgets.DateSlider.labeler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Labeler {
    private static Locale locale = Locale.getDefault();
    private static TimeZone timeZone = TimeZone.getDefault();

    public static void setLocale(Locale l) {
        locale = l;
    }

    public static void setTimeZone(TimeZone tz) {
        timeZone = tz;
    }

    /** The label of a time, by a SimpleDateFormat pattern, in the locale and time zone set here. */
    public static String label(String pattern, Calendar time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(timeZone);
        return format.format(time.getTime());
    }
}
