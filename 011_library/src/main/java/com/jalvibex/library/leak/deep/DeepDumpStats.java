package com.jalvibex.library.leak.deep;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.shared.preferences.JalvibexPreferencesProvider;
import com.jalvibex.library.shared.preferences.Preferences;

/**
 * Persists deep-dump frequency facts (the last-dump wall time, count, and owning
 * version) backing {@link DeepDumpGate}'s per-version cap and cooldown. Scoped
 * per suffix so each scope keeps independent counters. The counters reset
 * automatically on a version switch.
 */
public final class DeepDumpStats {

    private static final String SCOPE = "leak_deep";
    private static final String KEY_VERSION = "deep_version";
    private static final String KEY_COUNT = "deep_count";
    private static final String KEY_LAST_MS = "deep_last_ms";

    @NonNull
    private final Preferences mPrefs;

    @VisibleForTesting
    DeepDumpStats(@NonNull Preferences prefs) {
        mPrefs = prefs;
    }

    /** Stats for the given scope suffix. */
    @NonNull
    public static DeepDumpStats create(@NonNull String scopeSuffix) {
        // Example: suffix "x" gives the preferences scope "leak_deep_x".
        return new DeepDumpStats(
                JalvibexPreferencesProvider.getPreferences(SCOPE + "_" + scopeSuffix));
    }

    /** True when {@code versionKey} matches the version the stored counters belong to. */
    private boolean sameVersion(@Nullable String versionKey) {
        // A null version never matches, so its counters always read as zero.
        return versionKey != null && versionKey.equals(mPrefs.getString(KEY_VERSION, null));
    }

    /** Deep dumps taken for {@code versionKey} (0 on a version switch). Read-only. */
    public int dumpCountForVersion(@Nullable String versionKey) {
        // Stored counters belonging to another version read as 0; nothing is cleared until
        // recordDump.
        return sameVersion(versionKey) ? mPrefs.getInt(KEY_COUNT, 0) : 0;
    }

    /**
     * Wall time of the last deep dump for {@code versionKey}, or 0 if none this
     * version (or version switch). Read-only. The cooldown window itself is
     * enforced by {@link DeepDumpGate}.
     */
    public long lastDumpAtWallMs(@Nullable String versionKey) {
        return sameVersion(versionKey) ? mPrefs.getLong(KEY_LAST_MS, 0L) : 0L;
    }

    /**
     * Record a deep dump for {@code versionKey}: increments (resetting on a
     * version switch) and stamps the wall time. Call only when a dump is taken.
     */
    public void recordDump(@Nullable String versionKey, long nowWallMs) {
        // Example: stored version A with count 2, then a record for version B writes count 1 and
        // replaces the version and time.
        final int next = (sameVersion(versionKey) ? mPrefs.getInt(KEY_COUNT, 0) : 0) + 1;
        // Only recordDump writes these three keys, and it always writes them together.
        mPrefs.put(KEY_VERSION, versionKey);
        mPrefs.put(KEY_COUNT, next);
        mPrefs.put(KEY_LAST_MS, nowWallMs);
    }
}
