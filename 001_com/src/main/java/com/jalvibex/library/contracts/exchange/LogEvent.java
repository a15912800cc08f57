/*
 * Event carrying a log source, a level and an optional message; both setters default to doing
 * nothing, so an implementation that does not override them ignores new values.
 */
package com.jalvibex.library.contracts.exchange;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.options.LogLevel;
import com.jalvibex.library.contracts.internal.LogSource;

@Keep
public interface LogEvent extends Event {
    LogSource getLogSource();

    @Nullable
    String getMessage();

    default void setMessage(@Nullable String message) {
    }

    LogLevel getLevel();
    default void setLevel(LogLevel level) {
    }
}
