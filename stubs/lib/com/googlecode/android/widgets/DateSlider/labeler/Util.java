// Stand-in for the DateSlider widget's labeler helper (com.googlecode.android.widgets.DateSlider,
// not on Maven Central): it holds the locale and time zone that every labeler formats with.
package com.googlecode.android.widgets.DateSlider.labeler;

import java.util.Locale;
import java.util.TimeZone;

public class Util {
    private static Locale locale = Locale.getDefault();
    private static TimeZone timeZone = TimeZone.getDefault();

    public static void setLocale(Locale l) {
        locale = l;
    }

    public static Locale getLocale() {
        return locale;
    }

    public static void setTimeZone(TimeZone zone) {
        timeZone = zone;
    }

    public static TimeZone getTimeZone() {
        return timeZone;
    }
}
