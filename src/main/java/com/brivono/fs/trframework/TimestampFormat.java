/*
 * Formats millisecond or Date values as text with a given pattern and time zone, returning null
 * for null input.
 */
package com.brivono.fs.trframework;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class TimestampFormat {
    public static String formatDate(Date date, String format, TimeZone timeZone) {
        if (date != null) {
            // A new SimpleDateFormat is built on each call because that class is not thread-safe,
            // and Locale.US keeps the digits and names fixed.
            SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
            f.setTimeZone(timeZone);
            return f.format(date);
        } else {
            return null;
        }
    }

    public static String formatMillis(Long millis, String format, TimeZone timeZone) {
        return millis != null ? formatDate(new Date(millis), format, timeZone) : null;
    }

    public static String formatDefault(Long millis) {
        return formatMillis(millis, "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault());
    }

    public static TimeZone utcZone() {
        return TimeZone.getTimeZone("UTC");
    }

    /**
     * ZZ writes the zone offset as +hhmm, for example +0000 under utcZone.
     */
    public static String formatLocalIso(Long millis) {
        return formatMillis(millis, "yyyy-MM-dd'T'HH:mm:ssZZ", TimeZone.getDefault());
    }

    public static String formatUtcIso(Long millis) {
        return formatMillis(millis, "yyyy-MM-dd'T'HH:mm:ssZZ", utcZone());
    }
}
