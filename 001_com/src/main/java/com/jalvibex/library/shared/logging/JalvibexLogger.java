/*
 * Routes the library's log messages to two places: Android's Log output, which each level method
 * writes only while the verbose flag is set, and one process-wide listener, which gets every call
 * at every level whatever the flag says. setListener swaps that listener, and passing null
 * restores a no-op, so the level methods never need a null check.
 */
package com.jalvibex.library.shared.logging;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.contracts.options.LogLevel;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class JalvibexLogger {

    public interface LogListener {
        void onLogEvent(@NonNull LogLevel level, @NonNull String tag, @NonNull String message, @Nullable Throwable e);
    }

    private static final LogListener noOpListener = (logLevel, tag, message, e) -> { /* ignore */ };

    /**
     * Volatile, so a listener set on one thread is seen by logging calls on other threads; it is
     * never null because setListener puts the no-op in place of null.
     */
    private static volatile LogListener listener = noOpListener;

    private static boolean verboseEnabled = false;

    public static synchronized void setListener(@Nullable LogListener newListener) {
        listener = newListener != null ? newListener : noOpListener;
    }

    public static void setVerbose(boolean isVerbose) {
        verboseEnabled = isVerbose;
    }

    public static void v(@NonNull String tag, @NonNull String message) {
        if (verboseEnabled) {
            Log.v(tag, message);
        }

        listener.onLogEvent(LogLevel.Verbose, tag, message, null);
    }

    public static void d(@NonNull String tag, @NonNull String message) {
        if (verboseEnabled) {
            Log.d(tag, message);
        }

        listener.onLogEvent(LogLevel.Debug, tag, message, null);
    }

    public static void i(@NonNull String tag, @NonNull String message) {
        if (verboseEnabled) {
            Log.i(tag, message);
        }

        listener.onLogEvent(LogLevel.Info, tag, message, null);
    }

    public static void w(@NonNull String tag, @NonNull String message) {
        if (verboseEnabled) {
            Log.w(tag, message);
        }

        listener.onLogEvent(LogLevel.Warning, tag, message, null);
    }

    /**
     * Unlike the other levels, the throwable goes to both Log.e and the listener, and it may be
     * null.
     */
    public static void e(@NonNull String tag, @NonNull String message, @Nullable Throwable e) {
        if (verboseEnabled) {
            Log.e(tag, message, e);
        }

        listener.onLogEvent(LogLevel.Error, tag, message, e);
    }
}
