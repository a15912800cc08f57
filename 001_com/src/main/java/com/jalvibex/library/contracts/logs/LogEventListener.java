package com.jalvibex.library.contracts.logs;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.exchange.LogEvent;

@Keep
public interface LogEventListener {
    /**
     * The event is non-null by contract; isFiltered comes with every call.
     */
    void onLogEvent(@NonNull final LogEvent event, final boolean isFiltered);
}
