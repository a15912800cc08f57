/*
 * Contract for a performance component, identified by a string id, that is launched with options
 * and a span factory, stopped, and checked for whether it is running.
 */
package com.jalvibex.library.contracts.performance;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.options.OptionsContainer;

@Keep
public interface PerformanceProvider {
    @NonNull
    String getId();

    void launch(@NonNull OptionsContainer optionsContainer, @NonNull SpanFactory factory);
    void stop();
    boolean isRunning();
}
