package com.jalvibex.library.leak.deep;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of analyzing a heap dump.
 */
public final class LeakAnalysis {

    @NonNull
    public final List<AnalyzedLeak> leaks;

    /** Size of the analyzed hprof file in bytes (for bundle metadata). */
    public final long hprofSizeBytes;

    /** Wall-clock duration of analysis in ms (for bundle metadata). */
    public final long durationMs;

    /** True when {@link #leaks} was truncated. */
    public final boolean truncated;

    public LeakAnalysis(@NonNull List<AnalyzedLeak> leaks,
                        long hprofSizeBytes,
                        long durationMs,
                        boolean truncated) {
        // Defensive copy: later changes to the caller's list do not reach this result, and leaks
        // cannot be modified through it.
        this.leaks = Collections.unmodifiableList(new ArrayList<>(leaks));
        this.hprofSizeBytes = hprofSizeBytes;
        this.durationMs = durationMs;
        this.truncated = truncated;
    }

    /**
     * Empty means nothing to report, and the orchestrator then skips serialization and the sink.
     */
    public boolean isEmpty() {
        return leaks.isEmpty();
    }
}
