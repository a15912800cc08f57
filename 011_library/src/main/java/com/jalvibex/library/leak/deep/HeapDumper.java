package com.jalvibex.library.leak.deep;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Writes a standard Hprof snapshot of the current heap.
 *
 * <p>Implementations report success/failure via the return value so the caller can gracefully
 * skip analysis.
 */
public interface HeapDumper {

    /**
     * Dumps the heap to {@code outFile}.
     *
     * @param outFile destination file
     * @return {@code true} on success, {@code false} on any failure
     */
    boolean dump(@NonNull File outFile);
}
