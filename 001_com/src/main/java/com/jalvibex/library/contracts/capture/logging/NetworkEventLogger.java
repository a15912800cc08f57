package com.jalvibex.library.contracts.capture.logging;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.exchange.NetworkEvent;

/**
 * Implementations must accept a null event, since the parameter is nullable.
 */
@Keep
@FunctionalInterface
public interface NetworkEventLogger {
    /**
     * Just logs event.
     * @param networkEvent Network event model.
     */
    void logEvent(@Nullable NetworkEvent networkEvent);
}
