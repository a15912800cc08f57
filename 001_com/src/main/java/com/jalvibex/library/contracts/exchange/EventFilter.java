/*
 * Declares an event filter that delivers its outcome through a callback instead of returning it.
 */
package com.jalvibex.library.contracts.exchange;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.common.Callback1;

@FunctionalInterface
@Keep
public interface EventFilter<T> {
    void filter(@NonNull T event, @NonNull Callback1<T> callback);
}
