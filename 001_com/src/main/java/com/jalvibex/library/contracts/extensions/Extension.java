/*
 * Declares a pluggable unit that is launched with an options container, stopped, and identified by
 * the Extension class it reports.
 */
package com.jalvibex.library.contracts.extensions;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.options.OptionsContainer;

@Keep
public interface Extension {
    void launch(@NonNull OptionsContainer options);
    void stop();
    @NonNull Class<? extends Extension> getType();
}
