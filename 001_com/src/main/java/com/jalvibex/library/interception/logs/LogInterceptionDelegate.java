/*
 * Receives log lines from the log coordinator. Only onLogEvent must be implemented; the pause and
 * logcat availability callbacks do nothing by default.
 */
package com.jalvibex.library.interception.logs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.contracts.internal.LogSource;
import com.jalvibex.library.contracts.options.LogLevel;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface LogInterceptionDelegate {
    void onLogEvent(long timestamp, LogLevel level, @NonNull String message, @Nullable String tag, @NonNull LogSource source);

    default void onLogPaused(long timestamp) {
    }

    default void onLogcatUnavailable() {}
    default void onLogcatAvailable() {}
}
