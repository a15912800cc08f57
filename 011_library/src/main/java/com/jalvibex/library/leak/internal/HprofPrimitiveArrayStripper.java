package com.jalvibex.library.leak.internal;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Writes a copy of an hprof with the content of every primitive array zeroed (Shark's stripper does
 * the work), so that a dump keeps its object graph but no pixel, string or byte data.
 */
public final class HprofPrimitiveArrayStripper {

    @NonNull
    public File strip(@NonNull File inputHprof, @NonNull File outputHprof) {
        return new shark.HprofPrimitiveArrayStripper().stripPrimitiveArrays(inputHprof, outputHprof);
    }
}
