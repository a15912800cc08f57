/*
 * Static logging facade that forwards every message to one pluggable LogListener. Until
 * setListener is called the listener is null, so every method drops its message. All entry points
 * end in three calls: logDebug, logInfo and logError. warn, logWarning and both log overloads
 * without a Throwable go to logInfo, so the listener cannot tell them apart by level.
 */
package com.jalvibex.library;

public abstract class Logger {

    /**
     * Passing null installs a do-nothing listener instead of null. After any setListener call the
     * null checks below therefore always pass.
     */
    public static void setListener(LogListener listener) {
        synchronized (Logger.class) {
            if (listener != null) {
                Logger.listener = listener;
            } else {
                Logger.listener = noOpListener;
            }
        }
    }

    /**
     * Volatile so that a listener set on one thread is seen by loggers on other threads without
     * locking.
     */
    private static volatile LogListener listener = null;
    private static final LogListener noOpListener = (tag, message, throwable) -> {};

    /**
     * Passes a null Throwable, the same as logInfo.
     */
    public static void logDebug(String tag, String message) {
        if (listener != null) {
            listener.log(tag, message, null);
        }
    }

    public static void logInfo(String tag, String message) {
        if (listener != null) {
            listener.log(tag, message, null);
        }
    }


    public static void logError(String tag, String message, Throwable throwable) {
        if (listener != null) {
            listener.log(tag, message, throwable);
        }
    }

    /** Set from the "debug" launch option (JalvibexCore.initialize); debug lines pass only then. */
    public static volatile boolean debugEnabled;

    /**
     * Sends the message to logDebug only when debugEnabled is true. The report argument does not
     * change the result.
     */
    public static void debug(String tag, String message, boolean report) {
        if (debugEnabled) {
            logDebug(tag, message);
        }
    }

    public static void log(String tag, String message) {
        logInfo(tag, message);
    }

    public static void log(String tag, String message, boolean report) {
        logInfo(tag, message);
    }

    public static void log(String tag, String message, Throwable throwable) {
        logError(tag, message, throwable);
    }

    public static void warn(String tag, String message) {
        logInfo(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        logError(tag, message, throwable);
    }

    public static void logWarning(String tag, String message) {
        logInfo(tag, message);
    }

    /**
     * Only logs through logInfo.
     */
    public static void logInfoAndReport(String tag, String message, boolean report) {
        logInfo(tag, message);
    }

    public interface LogListener {
        void log(String tag, String message, Throwable throwable);
    }
}
