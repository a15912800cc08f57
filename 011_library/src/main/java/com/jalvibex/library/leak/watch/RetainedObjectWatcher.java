package com.jalvibex.library.leak.watch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds watched objects weakly and reports those still reachable after a forced GC. The set is
 * concurrent, and collected references arrive through mQueue.
 */
public final class RetainedObjectWatcher {

    private final ReferenceQueue<Object> mQueue = new ReferenceQueue<>();

    // Thread-safe set of the weak references still being watched.
    private final Set<KeyedWeakReference> mWatched =
            Collections.newSetFromMap(new ConcurrentHashMap<KeyedWeakReference, Boolean>());

    @NonNull
    private final GcTrigger mGcTrigger;

    @NonNull
    private final UptimeClock mClock;

    public RetainedObjectWatcher() {
        this(GcTrigger.DEFAULT, UptimeClock.DEFAULT);
    }

    @VisibleForTesting
    public RetainedObjectWatcher(@NonNull GcTrigger gcTrigger) {
        this(gcTrigger, UptimeClock.DEFAULT);
    }

    @VisibleForTesting
    public RetainedObjectWatcher(@NonNull GcTrigger gcTrigger, @NonNull UptimeClock clock) {
        mGcTrigger = gcTrigger;
        mClock = clock;
    }

    /**
     * Lets checkRetained skip the GC when no object could yet qualify. Example: maturity 5000,
     * watched at 1000: now 5999 is false, now 6000 is true.
     */
    private boolean hasMatured(long nowUptime, long maturityMs) {
        if (maturityMs <= 0L) {
            return true;
        }
        for (KeyedWeakReference ref : mWatched) {
            if (nowUptime - ref.watchedAtUptimeMs >= maturityMs) {
                return true;
            }
        }
        return false;
    }

    /**
     * Must run before any size or emptiness check, so those count only live referents.
     */
    private void removeWeaklyReachableObjects() {
        Object polled;
        while ((polled = mQueue.poll()) != null) {
            mWatched.remove((KeyedWeakReference) polled);
        }
    }

    public void watch(@Nullable Object object, @NonNull String category, @NonNull String key) {
        if (object == null) {
            return;
        }
        removeWeaklyReachableObjects();
        mWatched.add(new KeyedWeakReference(object, category, key, mClock.uptimeMillis(), mQueue));
    }

    public int watchedCount() {
        removeWeaklyReachableObjects();
        return mWatched.size();
    }

    @NonNull
    public List<RetainedObject> checkRetained() {
        return checkRetained(0L);
    }

    @NonNull
    public List<RetainedObject> checkRetained(long maturityMs) {
        // Purge first, so a set whose objects were all collected returns without forcing a GC.
        removeWeaklyReachableObjects();
        if (mWatched.isEmpty()) {
            return Collections.emptyList();
        }
        // Taken before the GC, so time spent collecting does not add to an object's age.
        long now = mClock.uptimeMillis();
        if (!hasMatured(now, maturityMs)) {
            return Collections.emptyList();
        }

        // GC, then purge again, so objects freed by this collection are not reported.
        mGcTrigger.runGc();
        removeWeaklyReachableObjects();

        List<RetainedObject> retained = new ArrayList<>(mWatched.size());
        for (KeyedWeakReference ref : mWatched) {
            // The referent can be cleared before its reference is enqueued; skip those.
            if (ref.get() == null) {
                continue;
            }
            long age = now - ref.watchedAtUptimeMs;
            if (age < maturityMs) {
                // Still alive but too soon to call it a leak.
                continue;
            }
            retained.add(new RetainedObject(ref.category, ref.key, ref.className, ref.watchedAtUptimeMs));
        }
        return retained;
    }

    public boolean hasWatched() {
        removeWeaklyReachableObjects();
        return !mWatched.isEmpty();
    }

    @NonNull
    public Set<String> getRetainedKeys() {
        removeWeaklyReachableObjects();
        Set<String> keys = new HashSet<>(mWatched.size());
        for (KeyedWeakReference ref : mWatched) {
            keys.add(ref.key);
        }
        return keys;
    }

    /**
     * Removes every reference carrying this key, not only the first.
     */
    public void stopWatching(@NonNull String key) {
        Iterator<KeyedWeakReference> it = mWatched.iterator();
        while (it.hasNext()) {
            if (key.equals(it.next().key)) {
                it.remove();
            }
        }
    }

    public void clear() {
        mWatched.clear();
        // Drops references already enqueued, which no longer match anything in mWatched.
        while (mQueue.poll() != null) {
            // drain
        }
    }
}
