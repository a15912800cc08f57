/*
 * Formats and parses timestamps with two shared SimpleDateFormat instances, ISO-style in UTC and a
 * short log format in the default zone, each locked during use because SimpleDateFormat is not
 * thread-safe. wallClockMillis adds elapsedRealtime to an offset fixed at class load, so later
 * system clock changes do not move it.
 */
package com.jalvibex.library;

import android.os.SystemClock;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public abstract class TimeUtils {
    private final static DateFormat isoFormat;
    private final static DateFormat logFormat;
    private static final long bootOffset;
    private static final String TAG = "N2";

    static {
        var locale = Locale.UK;
        isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", locale);
        logFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", locale);
        // If the clock reads 1,000,000 when 200,000 ms have elapsed since boot, the offset is
        // 800,000.
        bootOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
        var zone = TimeZone.getTimeZone("UTC");
        isoFormat.setTimeZone(zone);
        isoFormat.setCalendar(Calendar.getInstance(zone, locale));
        logFormat.setTimeZone(TimeZone.getDefault());
    }

    public static long wallClockMillis() {
        return bootOffset + SystemClock.elapsedRealtime();
    }

    public static String formatIso(long timestamp) {
        synchronized (isoFormat) {
            // The pattern has no zone field, so 'Z' is appended; DateFormat.parse in parseIso
            // stops before that trailing 'Z'.
            return isoFormat.format(new Date(timestamp)) + 'Z';
        }
    }

    public static String formatLog(long timestamp) {
        synchronized (logFormat) {
            return logFormat.format(new Date(timestamp));
        }
    }

    public static long parseIso(String time) {
        // Null, empty and the literal "null" give 0, as does a failed parse after it is logged.
        if (StringUtils.isNullOrEmpty(time) || "null".equalsIgnoreCase(time)) {
            return 0;
        }
        try {
            synchronized (isoFormat) {
                var date = isoFormat.parse(time);
                return date != null ? date.getTime() : 0;
            }
        } catch (ParseException e) {
            JalvibexLog.logError(TAG, "Failed to parse string: " + time, e);
            return 0;
        }
    }
}
