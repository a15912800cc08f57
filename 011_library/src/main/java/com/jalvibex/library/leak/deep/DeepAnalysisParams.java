/*
 * Carries the inputs of a deferred deep leak analysis (hprof path, leak keys, mode and an optional
 * memory snapshot) through a PersistableBundle. toPersistableBundle and fromPersistableBundle must
 * agree on the KEY_ constants. The snapshot is flattened into primitive entries behind a
 * has-snapshot flag. Reading falls back to defaults for a bad mode or missing snapshot fields, and
 * returns null only when the bundle or the path is missing.
 */
package com.jalvibex.library.leak.deep;

import android.os.PersistableBundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.leak.MemoryLeakMode;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The parameters handed to the {@link DeepAnalysisTask} job, persisted to a
 * {@link PersistableBundle}.
 *
 * Only the stripped hprof's <em>path</em> is carried; its bytes stay on disk.
 */
public final class DeepAnalysisParams {

    static final String KEY_HPROF = "hprofPath";
    static final String KEY_LEAK_KEYS = "leakKeys";
    static final String KEY_MODE = "mode";
    /**
     * This int flag, 1 when a snapshot follows, is needed because the snapshot fields alone read
     * as 0 whether they are absent or truly zero.
     */
    static final String KEY_HAS_SNAPSHOT = "hasSnap";
    static final String KEY_SNAP_HEAP_USED = "snapHeapUsed";
    static final String KEY_SNAP_HEAP_MAX = "snapHeapMax";
    static final String KEY_SNAP_NATIVE = "snapNative";
    static final String KEY_SNAP_THREADS = "snapThreads";
    static final String KEY_SNAP_LOW_MEM = "snapLowMem";

    /**
     * parseMode falls back to this when the stored name is null or is not the name of any
     * constant.
     */
    public static final MemoryLeakMode DEFAULT_MODE = MemoryLeakMode.DEEP_EVERYWHERE;

    @NonNull
    public final String strippedHprofPath;
    @NonNull
    public final Set<String> leakKeys;
    @NonNull
    public final MemoryLeakMode mode;
    @Nullable
    public final MemorySnapshot snapshot;

    public DeepAnalysisParams(@NonNull String strippedHprofPath,
                              @NonNull Set<String> leakKeys,
                              @NonNull MemoryLeakMode mode,
                              @Nullable MemorySnapshot snapshot) {
        this.strippedHprofPath = strippedHprofPath;
        // The keys are copied into an insertion-ordered set and wrapped read-only, so the caller's
        // set cannot change them and their order survives the round trip through a String array.
        this.leakKeys = Collections.unmodifiableSet(new LinkedHashSet<>(leakKeys));
        this.mode = mode;
        this.snapshot = snapshot;
    }

    /** Reconstruct the params inside the {@code DeepAnalysisTask} job; null when invalid. */
    @Nullable
    public static DeepAnalysisParams fromPersistableBundle(@Nullable PersistableBundle bundle) {
        if (bundle == null) {
            return null;
        }
        final String hprof = bundle.getString(KEY_HPROF);
        if (hprof == null || hprof.isEmpty()) {
            return null;
        }
        final Set<String> keys = new LinkedHashSet<>();
        final String[] keyArray = bundle.getStringArray(KEY_LEAK_KEYS);
        if (keyArray != null) {
            for (String k : keyArray) {
                // Null and empty keys are dropped and duplicates collapse, so the stored array [a,
                // "", a, b] becomes {a, b}.
                if (k != null && !k.isEmpty()) {
                    keys.add(k);
                }
            }
        }
        final MemoryLeakMode mode = parseMode(bundle.getString(KEY_MODE));
        MemorySnapshot snapshot = null;
        // A missing flag reads as 0, so the snapshot stays null; a missing field inside a present
        // snapshot reads as 0 or false.
        if (bundle.getInt(KEY_HAS_SNAPSHOT, 0) == 1) {
            snapshot = new MemorySnapshot(
                    bundle.getLong(KEY_SNAP_HEAP_USED, 0L),
                    bundle.getLong(KEY_SNAP_HEAP_MAX, 0L),
                    bundle.getLong(KEY_SNAP_NATIVE, 0L),
                    bundle.getInt(KEY_SNAP_THREADS, 0),
                    bundle.getInt(KEY_SNAP_LOW_MEM, 0) == 1);
        }
        return new DeepAnalysisParams(hprof, keys, mode, snapshot);
    }

    @NonNull
    private static MemoryLeakMode parseMode(@Nullable String name) {
        if (name != null) {
            try {
                // The lookup must match the exact constant name written by mode.name(). An unknown
                // or renamed name throws, and the catch turns that into DEFAULT_MODE.
                return MemoryLeakMode.valueOf(name);
            } catch (IllegalArgumentException ignored) {
                // fall through to default
            }
        }
        return DEFAULT_MODE;
    }

    @NonNull
    public PersistableBundle toPersistableBundle() {
        final PersistableBundle b = new PersistableBundle();
        b.putString(KEY_HPROF, strippedHprofPath);
        b.putStringArray(KEY_LEAK_KEYS, leakKeys.toArray(new String[0]));
        b.putString(KEY_MODE, mode.name());
        if (snapshot != null) {
            b.putInt(KEY_HAS_SNAPSHOT, 1);
            b.putLong(KEY_SNAP_HEAP_USED, snapshot.javaHeapUsed);
            b.putLong(KEY_SNAP_HEAP_MAX, snapshot.javaHeapMax);
            b.putLong(KEY_SNAP_NATIVE, snapshot.nativeHeap);
            b.putInt(KEY_SNAP_THREADS, snapshot.threadCount);
            // Booleans are stored as 1 or 0 ints to match the == 1 checks on read.
            b.putInt(KEY_SNAP_LOW_MEM, snapshot.lowMemory ? 1 : 0);
        } else {
            b.putInt(KEY_HAS_SNAPSHOT, 0);
        }
        return b;
    }
}
