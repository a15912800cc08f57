/*
 * Converts timestamps to and from text, and monotonic clock readings to wall-clock milliseconds. A
 * wall-time offset captured once at class load turns elapsedRealtime-based values into wall time,
 * so later system clock changes do not shift them. Formatting and parsing share static DateFormat
 * instances and a Calendar, which the synchronized methods guard.
 */
package com.jalvibex.library.shared.util;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class TimeUtils {
    private final static String TAG = "TimeUtils";

    public static final long MINUTES_IN_HOUR = 60L;
    public static final long SECONDS_IN_MINUTE = 60L;
    public static final long SECONDS_IN_HOUR = 3600L;
    public static final long MILLISECONDS_IN_SECOND = 1000L;
    public static final long MICROSECONDS_IN_MILLISECOND = 1000L;
    public static final long MICROSECONDS_IN_SECOND = MICROSECONDS_IN_MILLISECOND * MILLISECONDS_IN_SECOND;
    public static final long MILLISECONDS_IN_HOUR = MILLISECONDS_IN_SECOND * SECONDS_IN_HOUR;
    public static final long NANOSECONDS_IN_MILLISECOND = 1000 * 1000L;

    /**
     * SimpleDateFormat is not thread-safe, so every method that uses these formats is synchronized
     * on the class.
     */
    private final static DateFormat iso8601Format =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.UK);

    private final static DateFormat logcatFormat =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.UK);

    public static final TimeZone TIMEZONE_UTC = TimeZone.getTimeZone("UTC");

    static {
        // The ISO format formats and parses in UTC, while the logcat format uses the default zone
        // as it was at class load.
        iso8601Format.setTimeZone(TIMEZONE_UTC);
        iso8601Format.setCalendar(Calendar.getInstance(TIMEZONE_UTC, Locale.UK));

        logcatFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Wall clock minus elapsed realtime at class load; adding a later elapsedRealtime gives a wall
     * time that only moves forward, e.g. offset 1,000,000 plus elapsed 5,000 gives 1,005,000.
     */
    private static final long wallTimeOffsetMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    public static long monotonicWallTimeMillis() {
        return wallTimeOffsetMillis + SystemClock.elapsedRealtime();
    }

    public static long nanoOffsetToWallTimeMillis(long nanos) {
        // Integer division drops sub-millisecond nanos, e.g. 2,999,999 ns becomes 2 ms; the
        // argument must be measured from the same base as elapsedRealtime.
        long millis = nanos / NANOSECONDS_IN_MILLISECOND;
        return wallTimeOffsetMillis + millis;
    }

    public static long milliOffsetToWallTimeMillis(long millis) {
        return wallTimeOffsetMillis + millis;
    }

    public synchronized static String toIso8601String(long timestamp) {
        // The 'Z' is appended by hand because the pattern has no zone field.
        return iso8601Format.format(new Date(timestamp)) + 'Z';
    }

    public synchronized static String toLogcatDateFormatString(long timestamp) {
        return logcatFormat.format(new Date(timestamp));
    }

    public synchronized static long toTimestamp(@Nullable String iso8601str) {
        // Null, empty and the text "null" map to 0, as does any unparsable string.
        if (StringUtils.isNullOrEmpty(iso8601str) || "null".equalsIgnoreCase(iso8601str)) return 0;
        try {
            // DateFormat.parse reads from the start and ignores trailing text, so the 'Z' written
            // by toIso8601String is accepted.
            Date date = iso8601Format.parse(iso8601str);
            if (date == null) return 0;

            return date.getTime();
        } catch (ParseException ex) {
            JalvibexLogger.e(TAG, "Failed to parse string: " + iso8601str, ex);
            return 0;
        }
    }

    private static Calendar calendar;

    public synchronized static long getTimeMs(int year, int month, int date, int hours, int minutes, int seconds, int millis) {
        if (calendar == null){
            // Uses the default time zone, unlike the UTC formats, and month follows Calendar's
            // zero-based numbering.
            calendar = Calendar.getInstance();
        }
        // Clearing drops leftover fields, milliseconds included, before set; millis are then added
        // to the result directly.
        calendar.clear();
        calendar.set(year, month, date, hours, minutes, seconds);
        return calendar.getTimeInMillis() + millis;
    }

    @NonNull
    public static Date getDateTime(long timeMs) {
        Calendar calendar = Calendar.getInstance(TIMEZONE_UTC);
        calendar.setTimeInMillis(timeMs);
        return calendar.getTime();
    }
}
