package com.jalvibex.library.leak.thread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes a point-in-time snapshot of all live threads, grouped by normalized name.
 * Threads are enumerated recursively from the root {@link ThreadGroup}, so
 * threads of every group are counted.
 */
public final class ThreadSnapshot {

    @NonNull
    public static Map<String, Integer> snapshotByGroup() {
        final Map<String, Integer> counts = new HashMap<>();

        final ThreadGroup root = rootGroup();
        if (root == null) {
            // Without a group, an empty map is returned. The monitor then prunes every tracked
            // group.
            return counts;
        }

        // enumerate() silently drops threads that don't fit into the buffer,
        // so grow the buffer and retry while it comes back full.
        Thread[] threads = new Thread[root.activeCount() + 32];
        // activeCount() is only an estimate; the 32 spare slots absorb threads started in between.
        int count = root.enumerate(threads, true /* recurse */);
        // A full buffer may hide dropped threads, so the buffer doubles until a result leaves a
        // free slot.
        while (count == threads.length) {
            threads = new Thread[threads.length * 2];
            count = root.enumerate(threads, true /* recurse */);
        }

        for (int i = 0; i < count; ++i) {
            final Thread thread = threads[i];
            if (thread == null) {
                continue;
            }

            // Normalizing makes numbered threads of one pool count as a single type.
            final String group = ThreadNameNormalizer.normalize(thread.getName());
            final Integer existing = counts.get(group);
            counts.put(group, (existing == null) ? 1 : existing + 1);
        }

        return counts;
    }

    @Nullable
    private static ThreadGroup rootGroup() {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        if (group == null) {
            return null;
        }

        ThreadGroup parent;
        // Walking up to the top group makes threads outside the caller's own group count too.
        while ((parent = group.getParent()) != null) {
            group = parent;
        }

        return group;
    }

    private ThreadSnapshot() {
    }
}
