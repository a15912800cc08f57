/*
 * Unit conversion factors for time; derived ones are products of the basic ones, e.g. 60 × 60 =
 * 3600 seconds per hour and 1000 × 1000 microseconds per second.
 */
package com.jalvibex.library.util;

public class TimeConstants {

    public static final long MINUTES_IN_HOUR = 60;

    public static final long SECONDS_IN_MINUTE = 60;

    public static final long SECONDS_IN_HOUR = SECONDS_IN_MINUTE * MINUTES_IN_HOUR;

    public static final long MILLISECONDS_IN_SECOND = 1000;

    public static final long MICROSECONDS_IN_MILLISECOND = 1000;

    public static final long MICROSECONDS_IN_SECOND = MILLISECONDS_IN_SECOND * MICROSECONDS_IN_MILLISECOND;

}
