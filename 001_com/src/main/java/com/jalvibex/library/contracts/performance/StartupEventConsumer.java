/*
 * Receives startup events as a timestamp, an event type, a name and a long named milliseconds.
 */
package com.jalvibex.library.contracts.performance;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public interface StartupEventConsumer {
    void onEvent(long timestamp, @NonNull StartupEventType type, @NonNull String name, long milliseconds);
}
