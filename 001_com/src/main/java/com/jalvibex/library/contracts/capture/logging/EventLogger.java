package com.jalvibex.library.contracts.capture.logging;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Data is typed Object and may be null; name is required.
 */
@Keep
@FunctionalInterface
public interface EventLogger {
    /**
     * Just logs event.
     * @param name Event name.
     * @param data Event data.
     */
    void logEvent(@NonNull String name, @Nullable Object data);
}
