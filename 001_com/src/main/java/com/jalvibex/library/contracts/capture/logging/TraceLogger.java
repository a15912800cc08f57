package com.jalvibex.library.contracts.capture.logging;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Same shape as EventLogger: a required name and an optional Object payload.
 */
@Keep
@FunctionalInterface
public interface TraceLogger {
    /**
     * Just logs trace event.
     * @param name Event name.
     * @param data Event data.
     */
    void logTraceEvent(@NonNull String name, @Nullable Object data);
}
