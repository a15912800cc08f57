package com.jalvibex.library.leak.common;

import androidx.annotation.NonNull;

/**
 * Classifies leak severity from the measured quantity. DEEP uses measured retained size,
 * FAST uses instance count, thread leaks use leaked count and growth.
 */
public final class LeakSeverityClassifier {

    // --- Deep mode: measured retained heap ---
    // ≥ 10 MB is SEVERE; ≥ 1 MB is MODERATE; smaller is FAIR.
    static final long DEEP_SEVERE_BYTES = 10L * 1024 * 1024;
    /**
     * 10 MB is 10485760 bytes and 1 MB is 1048576 bytes. For example, 5 MB gives MODERATE.
     */
    static final long DEEP_MODERATE_BYTES = 1L * 1024 * 1024;

    // --- Fast mode: counter is the only signal — small integer thresholds ---
    // Large scopes (Activity / Fragment) are at least MODERATE by themselves.
    static final int FAST_SMALL_SEVERE_COUNT = 5;
    static final int FAST_SMALL_MODERATE_COUNT = 2;
    /**
     * With a threshold of 2, a single retained large-scope instance is MODERATE and two are
     * SEVERE.
     */
    static final int FAST_LARGE_SCOPE_SEVERE_COUNT = 2;

    // --- Thread groups ---
    // A group that is not growing is FAIR; a growing group escalates with its leaked count.
    static final int THREAD_SEVERE_COUNT = 32;
    static final int THREAD_MODERATE_COUNT = 16;

    /**
     * Fast-mode severity — retained-instance count drives the classification.
     *
     * @param retainedCount  number of retained instances
     * @param largeScope     true for Activity / Fragment / fragment view / nav-entry; these are
     *                       treated as more severe at small counts
     */
    public static @NonNull LeakSeverity classifyObjectFast(int retainedCount, boolean largeScope) {
        // Any count below 2 for a large scope, including 0, yields MODERATE, never FAIR.
        if (largeScope) {
            if (retainedCount >= FAST_LARGE_SCOPE_SEVERE_COUNT) return LeakSeverity.SEVERE;
            return LeakSeverity.MODERATE;
        }
        if (retainedCount >= FAST_SMALL_SEVERE_COUNT) return LeakSeverity.SEVERE;
        // Small scope: 0 or 1 gives FAIR, 2 to 4 gives MODERATE, and 5 or more gives SEVERE.
        if (retainedCount >= FAST_SMALL_MODERATE_COUNT) return LeakSeverity.MODERATE;
        return LeakSeverity.FAIR;
    }

    /**
     * Deep-mode severity — measured retained heap bytes drive the classification. A negative
     * retained size means "unknown" and falls back to FAIR.
     */
    public static @NonNull LeakSeverity classifyObjectDeep(long retainedSizeBytes) {
        // A negative size fails both checks and falls through to FAIR.
        if (retainedSizeBytes >= DEEP_SEVERE_BYTES) return LeakSeverity.SEVERE;
        if (retainedSizeBytes >= DEEP_MODERATE_BYTES) return LeakSeverity.MODERATE;
        return LeakSeverity.FAIR;
    }

    /**
     * Thread-group severity — a group that is not growing is FAIR; a <b>growing</b> one is
     * MODERATE from 16 leaked threads and SEVERE from 32, otherwise FAIR.
     *
     * @param leakedCount how many threads are leaking in the group
     * @param growing     whether the group is growing
     */
    public static @NonNull LeakSeverity classifyThread(int leakedCount, boolean growing) {
        // A group that is not growing stays FAIR regardless of count, even with 100 leaked
        // threads.
        if (!growing) {
            return LeakSeverity.FAIR;
        }
        if (leakedCount >= THREAD_SEVERE_COUNT) return LeakSeverity.SEVERE;
        if (leakedCount >= THREAD_MODERATE_COUNT) return LeakSeverity.MODERATE;
        return LeakSeverity.FAIR;
    }

    private LeakSeverityClassifier() {
    }
}
