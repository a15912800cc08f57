package com.jalvibex.library.leak.deep;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.leak.internal.HprofPrimitiveArrayStripper;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.io.File;

/**
 * Strips primitive arrays from an hprof, writing the result next to the input with a
 * {@code -stripped} suffix.
 */
public final class SharkHprofStripper implements HprofStripper {

    private static final String TAG = "SharkHprofStripper";

    @Override
    @Nullable
    public File strip(@NonNull File inputHprof) {
        // For example, heap.hprof becomes heap.hprof-stripped in the same directory, so that
        // directory must be writable.
        File output = new File(inputHprof.getParentFile(), inputHprof.getName() + "-stripped");
        // Any Throwable, including OutOfMemoryError, becomes a null result, which callers treat as
        // a strip failure.
        try {
            HprofPrimitiveArrayStripper stripper = new HprofPrimitiveArrayStripper();
            return stripper.strip(inputHprof, output);
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to strip hprof primitive arrays", t);
            if (output.exists()) {
                // ResultOfMethodCallIgnored: corrupt partial output is unusable either way.
                //noinspection ResultOfMethodCallIgnored
                output.delete();
            }
            return null;
        }
    }
}
