package com.jalvibex.library.util;

/**
 * The SDK logger (com.jalvibex.library.Logger) under the short method names of the older code.
 * The boolean "report" flag is accepted as the root logger accepts it.
 */
public abstract class Logger extends com.jalvibex.library.Logger {
    public static void d(String tag, String message) {
        debug(tag, message, false);
    }

    public static void debug(String tag, String message) {
        debug(tag, message, false);
    }

    public static void info(String tag, String message) {
        logInfo(tag, message);
    }

    public static void info(String tag, String message, boolean report) {
        logInfoAndReport(tag, message, report);
    }

    public static void warning(String tag, String message) {
        logWarning(tag, message);
    }

    public static void warning(String tag, String message, boolean report) {
        logWarning(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        logError(tag, message, throwable);
    }
}
