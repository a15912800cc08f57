package com.jalvibex.library.contracts.capture.consumers;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A lambda can implement this. fileName must be non-null, while additionalInfo may be null.
 */
@FunctionalInterface
@Keep
public interface TraceConsumer {
    /**
     * Adds a trace event into trace ring buffer.
     *
     * @param eventType type of the event. Most of the times will be the id of the current thread.
     * @param fileName current file name.
     * @param additionalInfo any additional info.
     */
    void addTraceEvent(int eventType, @NonNull final String fileName, @Nullable final Object additionalInfo);
}
