package com.jalvibex.library.leak.thread;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.leak.common.LeakInfo;
import com.jalvibex.library.leak.watch.LeakReportSink;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tracks live thread counts per normalized name across time and reports a thread
 * leak when a thread type grows {@value #MIN_GROWTH_STREAK}+ consecutive
 * snapshots and stands above its lowest baseline by {@value #GROWTH_DELTA}+.
 * Each leaking type is reported once; it can be reported again only after it
 * has disappeared from a snapshot.
 */
public final class JvmThreadLeakMonitor {

    /*test*/ static final int MIN_GROWTH_STREAK = 3;
    /*test*/ static final int GROWTH_DELTA = 8;

    /**
     * Plain HashMap and HashSet with no locking, so update() must not run concurrently with
     * itself.
     */
    private final Map<String, GroupStats> mStats = new HashMap<>();
    private final Set<String> mReported = new HashSet<>();

    @NonNull
    private final LeakReportSink mSink;

    public JvmThreadLeakMonitor(@NonNull LeakReportSink sink) {
        mSink = sink;
    }

    public void update(@NonNull Map<String, Integer> snapshot) {
        for (Map.Entry<String, Integer> entry : snapshot.entrySet()) {
            final String group = entry.getKey();
            final int count = entry.getValue();

            GroupStats stats = mStats.get(group);
            if (stats == null) {
                // A first sighting sets baseline and current to the count with a zero streak. A
                // new group therefore needs three more growing snapshots before it can be
                // reported.
                stats = new GroupStats(count);
                mStats.put(group, stats);
            } else {
                stats.update(count);
            }

            // add() returns false for a group already reported, so each group reports at most once
            // while it stays present.
            if (isLeaking(stats) && mReported.add(group)) {
                // Example: baseline 4, then 6, 9, 12 gives streak 3 and growth 8, so the leak is
                // reported with growth 8.
                final int growth = stats.current - stats.baseline;
                mSink.report(LeakInfo.forThread(group, growth, true, null));
            }
        }

        // Prune groups that have gone extinct so the maps stay bounded.
        mStats.keySet().retainAll(snapshot.keySet());
        // A group absent from one snapshot loses both its stats and its reported flag. If it
        // reappears, it starts over with a new baseline.
        mReported.retainAll(snapshot.keySet());
    }

    @VisibleForTesting
    /*test*/ int trackedGroupCount() {
        return mStats.size();
    }

    private static boolean isLeaking(@NonNull GroupStats stats) {
        // Both conditions are required. The streak filters one-off jumps, and the delta filters
        // slow growth of one or two threads at a time.
        return (stats.current - stats.baseline) >= GROWTH_DELTA && stats.growthStreak >= MIN_GROWTH_STREAK;
    }

    static final class GroupStats {

        int baseline;
        int current;
        int growthStreak;

        GroupStats(int count) {
            baseline = count;
            current = count;
            growthStreak = 0;
        }

        void update(int count) {
            // An unchanged count resets the streak too, not only a drop.
            growthStreak = (count > current) ? growthStreak + 1 : 0;
            current = count;
            // The baseline only moves down, so growth is measured from the lowest count seen.
            if (count < baseline) {
                baseline = count;
            }
        }
    }
}
