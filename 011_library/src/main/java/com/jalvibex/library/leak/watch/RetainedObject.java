package com.jalvibex.library.leak.watch;

import androidx.annotation.NonNull;

/**
 * Snapshot of a watched object that is still reachable. It holds only the key and class name,
 * never the object itself.
 */
public final class RetainedObject {

    @NonNull
    public final String category;

    @NonNull
    public final String key;

    @NonNull
    public final String className;

    public final long watchedAtUptimeMs;

    RetainedObject(@NonNull String category, @NonNull String key,
                   @NonNull String className, long watchedAtUptimeMs) {
        this.category = category;
        this.key = key;
        this.className = className;
        this.watchedAtUptimeMs = watchedAtUptimeMs;
    }
}
