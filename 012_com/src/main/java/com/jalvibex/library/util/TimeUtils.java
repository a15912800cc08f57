/*
 * Builds epoch milliseconds from date-time fields with one shared Calendar in the default time
 * zone; getTimeMs is synchronized because it clears and refills that instance.
 */
package com.jalvibex.library.util;

import java.util.Calendar;

public class TimeUtils {

    public synchronized static long getTimeMs(int year, int month, int day, int hour, int minute, int second, int millis) {
        if (sCalendar == null) {
            sCalendar = Calendar.getInstance();
        }

        // clear() resets every field, including milliseconds, which set leaves untouched; millis
        // is added afterwards, and month follows Calendar's zero-based numbering.
        sCalendar.clear();
        sCalendar.set(year, month, day, hour, minute, second);
        long calendarTime = sCalendar.getTimeInMillis();

        return calendarTime + millis;
    }

    private TimeUtils() {
    }

    private static Calendar sCalendar;

}
