/*
 * Converts between calendar fields, epoch milliseconds and ISO-style text, mostly in UTC. It also
 * counts days, and parts of a day, from the start of 2000 in UTC. Formatters that take separate
 * fields go through checkRanges and CodecUtil.padNumber, while pattern-based ones go through
 * formatDate, which builds a new formatter in the requested zone. Methods named for UTC fix the
 * zone to UTC, while toMillis, calendarOf and formatLocalMillis use the device default.
 */
package com.brivono.fs.trframework;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

final class UtcDates {
    /**
     * 946684800000, the start of 2000 in UTC.
     */
    static long epoch2000Millis() { return utcMillis(2000, 1, 1, 0, 0, 0); }

    /**
     * Uses the default time zone, unlike utcMillis, so the same fields give different milliseconds
     * on devices in different zones.
     */
    public static long toMillis(int year, int month, int day, int hour, int minute, int second) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month-1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        Date date = calendar.getTime();
        return date.getTime();
    }

    /**
     * month is 1-based, and millis is not range-checked but zero-filled to 3 digits, so 45 gives
     * ".045"; checkRanges throws IllegalArgumentException before anything is built if a field is
     * out of range.
     */
    public static String formatIso(int year, int month, int day, int hour, int minute, int second, int millis) {
        checkRanges(year, month, day, hour, minute, second);
        StringBuffer buffer = new StringBuffer();
        buffer.append(CodecUtil.padNumber(year, 4));
        buffer.append('-');
        buffer.append(CodecUtil.padNumber(month, 2));
        buffer.append('-');
        buffer.append(CodecUtil.padNumber(day, 2));
        buffer.append('T');
        buffer.append(CodecUtil.padNumber(hour, 2));
        buffer.append(':');
        buffer.append(CodecUtil.padNumber(minute, 2));
        buffer.append(':');
        buffer.append(CodecUtil.padNumber(second, 2));
        buffer.append('.');
        buffer.append(CodecUtil.padNumber(millis, 3));
        return buffer.toString();
    }

    public static String formatIsoUtc(Long millis) {
        return formatMillis(millis, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC"));
    }

    public static String formatMillis(Long millis, String format, TimeZone timeZone) {
        if (millis != null) {
            return formatDate(new Date(millis), format, timeZone);
        }
        return null;
    }

    public static String formatCalendar(Calendar calendar) {
        // Calendar months start at 0, hence the +1 before calling formatIso.
        return formatIso(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)+1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                calendar.get(Calendar.MILLISECOND));
    }

    public static String formatDate(Date date, String format, TimeZone timeZone) {
        if (date != null) {
            SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
            f.setTimeZone(timeZone);
            // A Gregorian calendar in the same zone keeps the formatter's fields in that zone.
            f.setCalendar(new GregorianCalendar(timeZone, Locale.US));
            return f.format(date);
        } else {
            return null;
        }
    }

    /**
     * The calendar's fields are read in the device default zone.
     */
    public static Calendar calendarOf(long millisSinceEpoch) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(new Date(millisSinceEpoch));
        return calendar;
    }

    /**
     * Expects exactly the pattern that formatIsoUtc writes; null or unparsable input returns null.
     */
    public static Date parseIsoUtc(String date) { return UtcDates.parseDate(date, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", TimeZone.getTimeZone("UTC")); }

    private static Date parseDate(String date, String dateFormat, TimeZone timeZone) {
        if (date != null && dateFormat != null) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.US);
                formatter.setTimeZone(timeZone);
                formatter.setCalendar(new GregorianCalendar(timeZone, Locale.US));
                return formatter.parse(date);
            } catch (Exception exception) {
                return null;
            }
        }
        return null;
    }

    public static long utcMillis(int year, int month, int day, int hour, int minute, int second) {
        // month is 1-based and corrected for Calendar's 0-based month
        Calendar calendar = new GregorianCalendar();
        // The fields below are interpreted as UTC, which makes this the zone-independent
        // counterpart of toMillis.
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month-1);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, 0);
        Date date = calendar.getTime();
        return date.getTime();
    }



    /**
     * Only a fraction that ends in Z and has at least 3 digits is cut to 3 digits, and any other
     * text is returned unchanged; null input is logged and returned as null.
     */
    public static String sanitizeServerDate(String date) {
        try {
            // 2014-02-28T17:02:37.778100Z
            // becomes 2014-02-28T17:02:37.778Z
            int period = date.indexOf(".");
            if (period != -1) {
                String before = date.substring(0, period);
                String after = date.substring(period + 1);
                if (after.endsWith("Z") && after.length() >= 4) {
                    return before + "." + after.substring(0, 3) + "Z";
                }
            }
        } catch (Exception exception) {
            FrameworkLogger.logErrorThrowable(UtcDates.class, "sanitizeServerDateString", exception);
        }
        return date;
    }

    /**
     * Same instant as calendarOf, but its fields are read in UTC.
     */
    public static Calendar utcCalendar(long millisSinceEpoch) {
        // Retrieves a UTC-localized calendar
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(new Date(millisSinceEpoch));
        return calendar;
    }

    /**
     * Gives 14 digits in the form yyyyMMddHHmmss, with no separators.
     */
    public static String compactTimestamp(int year, int month, int day, int hour, int minute, int second) {
        checkRanges(year, month, day, hour, minute, second);
        StringBuffer buffer = new StringBuffer();
        buffer.append(CodecUtil.padNumber(year, 4));
        buffer.append(CodecUtil.padNumber(month, 2));
        buffer.append(CodecUtil.padNumber(day, 2));
        buffer.append(CodecUtil.padNumber(hour, 2));
        buffer.append(CodecUtil.padNumber(minute, 2));
        buffer.append(CodecUtil.padNumber(second, 2));

        return buffer.toString();
    }



    /**
     * Formats in the default time zone, whereas formatUtcMillis below gives the same instant in
     * UTC.
     */
    public static String formatLocalMillis(long millisSinceEpoch) {
        Calendar calendar = UtcDates.calendarOf(millisSinceEpoch);
        return UtcDates.formatCalendar(calendar);
    }

    public static String formatUtcMillis(long millisSinceEpoch) {
        Calendar calendar = UtcDates.utcCalendar(millisSinceEpoch);
        return UtcDates.formatCalendar(calendar);
    }

    private static void checkRanges(int year, int month, int day, int hour, int minute, int second) {
        // year is 1-based
        if (year < 1 || year > 9999) throw new IllegalArgumentException("year is out of bounds");
        // month is 1-based
        if (month < 1 || month > 12) throw new IllegalArgumentException("month is out of bounds");
        // day allows 1 to 31 whatever the month.
        if (day < 1 || day > 31) throw new IllegalArgumentException("day is out of bounds");
        if (hour < 0 || hour > 23) throw new IllegalArgumentException("hour is out of bounds");
        if (minute < 0 || minute > 59) throw new IllegalArgumentException("minute is out of bounds");
        if (second != -1 && (second < 0 || second > 59)) throw new IllegalArgumentException("second is out of bounds");
    }

    static int daysSinceEpoch(long timestamp) {
        long epoch = epoch2000Millis();
        // Whole days since the start of 2000 in UTC, truncated toward zero: 36 hours after the
        // start gives 1, and 12 hours before it gives 0.
        return (int)((timestamp - epoch) / 1000.0 / 60.0 / 60.0 / 24.0);
    }

    /**
     * Relies on daysSinceEpoch for the start of the day, so both share its truncation toward zero.
     */
    static int secondsSinceLastEpochDay(long timestamp) {
        // Start, in UTC, of the day from 2000 that holds timestamp.
        long epoch = epoch2000Millis() + (daysSinceEpoch(timestamp) * 24L * 60L * 60L * 1000L);
        long difference = timestamp - epoch;
        // counted in units of 3.75 seconds
        long seconds = (long)(difference / 1000.0 / 3.75);
        // A day holds 86400 / 3.75 = 23040 units, so noon UTC, 43200 seconds into the day, gives
        // 11520.
        return (int)seconds;
    }
}
