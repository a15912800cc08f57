package com.jalvibex.library;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * Tail sampling for transactions that lost the head-sampling decision: one is retained when it
 * took longer than the mean duration of the earlier transactions of the same name by more than
 * the given tolerance (0.5 = half as long again). The first of a name sets the mean only.
 */
public final class AdaptiveSampler {
    private final float tolerance;
    private final Map<String, long[]> countAndTotalMsByName = new HashMap<>();

    public AdaptiveSampler(float tolerance) {
        this.tolerance = tolerance;
    }

    public synchronized boolean shouldRetain(@NonNull TransactionSnapshot snapshot) {
        long[] stats = countAndTotalMsByName.get(snapshot.name);
        if (stats == null) {
            stats = new long[2];
            countAndTotalMsByName.put(snapshot.name, stats);
        }
        boolean retain = stats[0] > 0
                && snapshot.durationMs > (double) stats[1] / stats[0] * (1.0 + tolerance);
        stats[0]++;
        stats[1] += snapshot.durationMs;
        return retain;
    }
}
