package com.jalvibex.library.contracts.capture.logging;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.options.LogLevel;
import com.jalvibex.library.contracts.internal.LogSource;

/**
 * Only message is marked non-null; source and level carry no nullness annotation.
 */
@Keep
@FunctionalInterface
public interface LogEventLogger {
    /**
     * Just logs event.
     * @param source  Log source.
     * @param level   Log level.
     * @param message Log message.
     */
    void logEvent(LogSource source, LogLevel level, @NonNull String message);
}
