package com.jalvibex.library.contracts.capture.consumers;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.internal.LogSource;
import com.jalvibex.library.contracts.options.LogLevel;

/**
 * A lambda can implement this. Only message is marked non-null. Set isWrappedMessage for relayed
 * messages so logging does not loop through itself.
 */
@FunctionalInterface
@Keep
public interface LogEventConsumer {

    /*
     * Add log event to Jalvibex session.
     *
     * @param source Log event source of the message.
     * @param level Log level of the message.
     * @param message Log message.
     * @param isWrappedMessage TRUE if the message was passed through another log facility or was
     *                         wrapped in a string variable. This is to make sure that we don't get
     *                         into log wrapping cycles
    */
    void addLogEvent(final LogSource source, final LogLevel level, @NonNull final String message, final boolean isWrappedMessage);

}
