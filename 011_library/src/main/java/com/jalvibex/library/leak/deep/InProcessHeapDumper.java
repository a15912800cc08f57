package com.jalvibex.library.leak.deep;

import android.os.Debug;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.io.File;
import java.io.IOException;

/**
 * Dumps the heap from the CURRENT process via {@code android.os.Debug.dumpHprofData}.
 */
public class InProcessHeapDumper implements HeapDumper {

    private static final String TAG = "InProcessHeapDumper";

    @Override
    public boolean dump(@NonNull File outFile) {
        try {
            // Null for a bare file name. The path is then used as given, resolved against the
            // working directory.
            File parent = outFile.getParentFile();
            if (parent != null) {
                // ResultOfMethodCallIgnored: dump still fails below if the dir is unwritable.
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            if (outFile.exists()) {
                // ResultOfMethodCallIgnored: a failed delete of a stale hprof is non-fatal (dump overwrites).
                //noinspection ResultOfMethodCallIgnored
                outFile.delete();
            }
            // Method call kept behind a protected seam so the dump path is testable on the JVM.
            dumpHprofData(outFile.getAbsolutePath());
            // A missing or zero-length file counts as failure even when dumpHprofData returned
            // normally.
            return outFile.exists() && outFile.length() > 0;
        } catch (Throwable t) {
            // Never propagate; failure is reported via the return value.
            JalvibexLogger.e(TAG, "In-process heap dump failed", t);
            return false;
        }
    }

    /** Wrapper so the dump call is mockable in tests (no real heap dump on a JVM). */
    @VisibleForTesting
    protected void dumpHprofData(@NonNull String path) throws IOException {
        Debug.dumpHprofData(path);
    }
}
