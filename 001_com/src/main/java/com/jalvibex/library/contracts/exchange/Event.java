/*
 * Base contract for captured events, exposing only a long timestamp.
 */
package com.jalvibex.library.contracts.exchange;

import androidx.annotation.Keep;

@Keep
public interface Event {
    long getTimestamp();
}
