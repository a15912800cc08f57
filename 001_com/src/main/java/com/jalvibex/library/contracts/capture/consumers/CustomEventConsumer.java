package com.jalvibex.library.contracts.capture.consumers;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

/**
 * With a single abstract method, a lambda can implement this. The timestamp here is an int, not a
 * long.
 */
@FunctionalInterface
@Keep
public interface CustomEventConsumer {

    /**
     * Adds a custom event to Jalvibex session.
     *
     * @param timestamp timestamp of the message.
     * @param message message related to the event.
     * @param additionalData any additional data to go with the event.
     */
    void addEvent(int timestamp, @NonNull final String message, @Nullable final Map<String, Object> additionalData);
}
