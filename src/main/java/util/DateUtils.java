/*
 * Turns dates or epoch milliseconds into text with a caller's pattern, always in GMT and with US
 * locale symbols.
 */
package util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats times for log lines with a SimpleDateFormat pattern, in GMT (the patterns callers pass
 * end in a literal 'GMT').
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat on each call, so no formatter instance is ever shared between
        // calls or threads.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Fixed to GMT, so the result does not depend on the device's time zone.
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    public static String formatMillis(long millis, String pattern) {
        return format(new Date(millis), pattern);
    }
}
