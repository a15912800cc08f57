package com.jalvibex.library.leak.deep;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * Strips the hprof of primitive arrays ({@code int[]}, {@code byte[]}, ...).
 */
public interface HprofStripper {

    /**
     * Produces a primitive-array-free copy of {@code inputHprof}.
     *
     * @param inputHprof the raw device hprof
     * @return the stripped copy; {@code null} on failure
     */
    @Nullable
    File strip(@NonNull File inputHprof);
}
