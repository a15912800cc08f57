package com.jalvibex.library.adapters;

import android.system.Os;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lightweight thread ID mapper for Jalvibex internal use.
 *
 * Provides lookup from Java Thread.getId() to native gettid() for correlating
 * Java thread data with native thread IDs.
 */
@Keep
public final class JalvibexThreadAdapter {
    // Map: Java Thread.getId() -> native gettid()
    private static final Map<Long, Integer> threadIds = new ConcurrentHashMap<>();

    /**
     * Registers the current thread's native TID mapping.
     */
    public static void registerThread() {
        // Must run on the thread being mapped; both ids come from the current thread.
        long javaId = Thread.currentThread().getId();
        int nativeId = Os.gettid();
        // Re-registering a thread replaces its entry. This class never removes entries.
        threadIds.put(javaId, nativeId);
    }

    /**
     * Gets the native TID for a Java thread by its Thread.getId().
     * Returns null if thread not registered.
     *
     * @param javaThreadId Java Thread.getId()
     * @return Native gettid() or null
     */
    @Nullable
    public static Integer getNativeThreadId(long javaThreadId) {
        // Returns null for any thread that never called registerThread() itself.
        return threadIds.get(javaThreadId);
    }

}
