/*
 * Holds five memory figures taken at one moment; capture reads them from the Java runtime, the
 * native allocator, the thread count and, given a Context, ActivityManager, and
 * MemoryLeakBundleSerializer writes them under memory_snapshot. The fields are final and set once
 * in the constructor.
 */
package com.jalvibex.library.leak.deep;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Point-in-time runtime memory metrics, attached to the bundle as {@code memory_snapshot}.
 */
public final class MemorySnapshot {

    public final long javaHeapUsed;
    public final long javaHeapMax;
    public final long nativeHeap;
    public final int threadCount;
    public final boolean lowMemory;

    public MemorySnapshot(long javaHeapUsed,
                          long javaHeapMax,
                          long nativeHeap,
                          int threadCount,
                          boolean lowMemory) {
        this.javaHeapUsed = javaHeapUsed;
        this.javaHeapMax = javaHeapMax;
        this.nativeHeap = nativeHeap;
        this.threadCount = threadCount;
        this.lowMemory = lowMemory;
    }

    @NonNull
    public static MemorySnapshot capture() {
        return capture(null);
    }

    @NonNull
    public static MemorySnapshot capture(@Nullable Context context) {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is committed minus free, e.g. 64 MB total and 24 MB free gives 40 MB; max is
        // the ceiling the heap may grow to.
        long javaUsed = runtime.totalMemory() - runtime.freeMemory();
        long javaMax = runtime.maxMemory();
        long nativeHeap = Debug.getNativeHeapAllocatedSize();

        // Stays false without a Context, without an ActivityManager, or when the query throws.
        boolean lowMemory = false;
        if (context != null) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (am != null) {
                    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                    am.getMemoryInfo(memInfo);
                    lowMemory = memInfo.lowMemory;
                }
            } catch (Throwable ignored) {
                // best-effort — snapshot is diagnostic context, not critical path.
            }
        }

        // Thread.activeCount is an estimate for the caller's thread group, not every thread in the
        // process.
        return new MemorySnapshot(
                javaUsed,
                javaMax,
                nativeHeap,
                Thread.activeCount(),
                lowMemory);
    }
}
