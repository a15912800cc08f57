package com.jalvibex.library.leak.watch;

import androidx.annotation.NonNull;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Weak reference tagged with its watch key. Once the referent is collected it is enqueued on the
 * watcher's queue, which lets the watcher drop it.
 */
final class KeyedWeakReference extends WeakReference<Object> {

    @NonNull
    final String category;

    @NonNull
    final String key;

    @NonNull
    final String className;

    final long watchedAtUptimeMs;

    KeyedWeakReference(@NonNull Object referent, @NonNull String category, @NonNull String key,
                       long watchedAtUptimeMs, @NonNull ReferenceQueue<Object> queue) {
        super(referent, queue);
        this.category = category;
        this.key = key;
        // Read now because the referent may be gone by the time a leak is reported.
        this.className = referent.getClass().getName();
        this.watchedAtUptimeMs = watchedAtUptimeMs;
    }
}
