package com.jalvibex.library;

public abstract class Logger {

    /**
     * A null listener is replaced by a no-op. After the first call the field is therefore never
     * null; before it, log calls are skipped.
     */
    public static void setListener(LogListener2 listener) {
        synchronized (Logger.class) {
            if (listener != null) {
                Logger.listener = listener;
            } else {
                Logger.listener = noOpListener;
            }
        }
    }

    private static volatile LogListener2 listener = null;
    private static final LogListener2 noOpListener = (tag, message, throwable) -> {};

    /**
     * logDebug and logInfo forward identically, and no level reaches the listener.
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

    public interface LogListener2 {
        void log(String tag, String message, Throwable throwable);
    }
}
