package com.jalvibex.library.contracts;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.options.OptionsContainer;

/**
 * A component that is started with the session options and stopped with the session.
 */
@Keep
public interface ControllableComponent {
    void start(@NonNull OptionsContainer options, long startSessionTimestampUs);

    void stop(long stopSessionTimestampUs, boolean forceStop);

    boolean isStarted();

    boolean isEnabled();

    @Nullable
    OptionsContainer getOptions();

    @NonNull
    String getComponentName();
}
