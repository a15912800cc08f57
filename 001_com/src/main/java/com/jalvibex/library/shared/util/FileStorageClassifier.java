package com.jalvibex.library.shared.util;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.JalvibexContextProvider;

import java.io.File;
import java.io.IOException;

/**
 * Classifies file paths by storage type.
 * <p>
 * Values:
 * <ul>
 *   <li>{@code "internal"} - app data root (parent of {@link Context#getFilesDir()}).</li>
 *   <li>{@code "cache"} - {@link Context#getCacheDir()} or
 *       {@link Context#getExternalCacheDir()}.</li>
 *   <li>{@code "external"} - {@link Context#getExternalFilesDir(String)} or the
 *       shared storage root ({@link Environment#getExternalStorageDirectory()}).</li>
 *   <li>{@code "other"} - path that doesn't match any known prefix.</li>
 *   <li>{@code "unknown"} - input null/empty or no context available from
 *       {@link JalvibexContextProvider}.</li>
 * </ul>
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class FileStorageClassifier {

    /**
     * These strings are the only values classify returns.
     */
    public static final String INTERNAL = "internal";
    public static final String CACHE = "cache";
    public static final String EXTERNAL = "external";
    public static final String OTHER = "other";
    public static final String UNKNOWN = "unknown";

    private static final Object lock = new Object();
    private static final String[] EMPTY_PATHS = new String[0];

    // Lazily initialized from the application context on first classification.
    // Volatile for double-checked locking.
    private static volatile Prefixes prefixes;

    @NonNull
    public static String classify(@Nullable String filePath) {

        // Returns before touching the context, so null or empty input never triggers prefix
        // initialization.
        if (filePath == null || filePath.isEmpty()) {
            return UNKNOWN;
        }

        final Prefixes local = getPrefixes();

        // No application context yet; nothing is cached, so a later call can classify normally.
        if (local == null) {
            return UNKNOWN;
        }

        // Cache dir lies under the data root: check it before INTERNAL.
        if (startsWithAny(filePath, local.internalCache)) {
            return CACHE;
        }

        if (startsWithAny(filePath, local.externalCache)) {
            return CACHE;
        }

        // Prefixes always end in "/", so the data root itself, written without a trailing slash,
        // is classified as OTHER.
        if (startsWithAny(filePath, local.internalDataRoot)) {
            return INTERNAL;
        }

        if (startsWithAny(filePath, local.externalFiles)) {
            return EXTERNAL;
        }

        // The shared root contains the app's external cache and files directories, so it is
        // checked after them.
        if (startsWithAny(filePath, local.externalRoot)) {
            return EXTERNAL;
        }

        return OTHER;
    }

    /** Drops cached prefixes. For tests only. */
    @VisibleForTesting
    public static void resetForTest() {

        synchronized (lock) {
            prefixes = null;
        }
    }

    /**
     * Overrides prefixes. For tests only. Pass null for dirs the test shouldn't
     * match; if all are null, classify returns {@link #OTHER} for non-empty paths.
     */
    @VisibleForTesting
    public static void setPrefixesForTest(
            @Nullable String dataRootForTest,
            @Nullable String internalCacheDirForTest,
            @Nullable String externalCacheDirForTest,
            @Nullable String externalFilesDirForTest,
            @Nullable String externalRootForTest) {

        synchronized (lock) {
            // Replaces any cached prefixes, including ones built from a real context, until
            // resetForTest is called.
            prefixes = new Prefixes(
                    toPrefixArray(dataRootForTest == null ? null : new File(dataRootForTest)),
                    toPrefixArray(internalCacheDirForTest == null ? null : new File(internalCacheDirForTest)),
                    toPrefixArray(externalCacheDirForTest == null ? null : new File(externalCacheDirForTest)),
                    toPrefixArray(externalFilesDirForTest == null ? null : new File(externalFilesDirForTest)),
                    toPrefixArray(externalRootForTest == null ? null : new File(externalRootForTest)));
        }
    }

    private static Prefixes getPrefixes() {

        // Fast path: avoids taking the lock after first initialization.
        Prefixes local = prefixes;

        if (local != null) {
            return local;
        }

        synchronized (lock) {
            local = prefixes;

            if (local != null) {
                return local;
            }

            final Context context = JalvibexContextProvider.getContext();

            if (context == null) {
                // Not cached: the next call retries once the context is set.
                return null;
            }

            local = buildPrefixes(context);
            prefixes = local;

            return local;
        }
    }

    private static Prefixes buildPrefixes(Context context) {

        // Each directory is looked up separately, so one failing or null lookup, such as missing
        // external storage, still leaves the others usable.
        final File filesDir = (File) invokeSafely(() -> context.getFilesDir());
        final File cacheDir = (File) invokeSafely(() -> context.getCacheDir());
        final File externalCacheDir = (File) invokeSafely(() -> context.getExternalCacheDir());
        final File externalFilesDir = (File) invokeSafely(() -> context.getExternalFilesDir(null));
        final File externalRootDir = (File) invokeSafely(Environment::getExternalStorageDirectory);

        // The parent of filesDir is the app data root.
        final File dataRoot = (filesDir != null) ? filesDir.getParentFile() : null;

        return new Prefixes(
                toPrefixArray(dataRoot),
                toPrefixArray(cacheDir),
                toPrefixArray(externalCacheDir),
                toPrefixArray(externalFilesDir),
                toPrefixArray(externalRootDir));
    }

    private interface Lookup {
        Object get();
    }

    /**
     * Catches Throwable, so errors as well as exceptions become a null result.
     */
    private static Object invokeSafely(Lookup lookup) {

        try {
            return lookup.get();
        } catch (Throwable ignored) {
            // Any failure means no prefix for this dir.
            return null;
        }
    }

    private static String toDirectoryPath(File file) {

        if (file == null) {
            return null;
        }

        final String raw = file.getAbsolutePath();

        if (raw.isEmpty()) {
            return null;
        }

        // The trailing slash keeps a prefix from matching sibling names: "/a/files/" does not
        // match "/a/files2/x".
        return raw.endsWith("/") ? raw : raw + "/";
    }

    // Canonical form resolves symlinks, so both spellings of a dir can be matched.
    private static String toCanonicalDirectoryPath(File file) {

        if (file == null) {
            return null;
        }

        // Canonical resolution touches the file system and can throw; the absolute form is then
        // used alone.
        try {
            final String raw = file.getCanonicalPath();

            if (raw.isEmpty()) {
                return null;
            }

            return raw.endsWith("/") ? raw : raw + "/";
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns zero to two prefixes and never null, so startsWithAny needs no null checks; an empty
     * array matches nothing.
     */
    private static String[] toPrefixArray(File file) {

        if (file == null) {
            return EMPTY_PATHS;
        }

        final String absolutePath = toDirectoryPath(file);
        final String canonicalPath = toCanonicalDirectoryPath(file);

        if (absolutePath == null && canonicalPath == null) {
            return EMPTY_PATHS;
        }

        if (absolutePath == null) {
            return new String[] { canonicalPath };
        }

        if (canonicalPath == null || canonicalPath.equals(absolutePath)) {
            return new String[] { absolutePath };
        }

        // Both spellings are kept because a path may arrive in either form. Their order does not
        // affect the result, since any match counts.
        return new String[] { canonicalPath, absolutePath };
    }

    private static boolean startsWithAny(String path, String[] candidates) {

        for (String candidate : candidates) {
            if (path.startsWith(candidate)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Immutable after construction and replaced only as a whole, so readers on the fast path see
     * consistent arrays.
     */
    private static final class Prefixes {

        final String[] internalDataRoot;
        final String[] internalCache;
        final String[] externalCache;
        final String[] externalFiles;
        final String[] externalRoot;

        Prefixes(
                String[] internalDataRoot,
                String[] internalCache,
                String[] externalCache,
                String[] externalFiles,
                String[] externalRoot) {

            this.internalDataRoot = internalDataRoot;
            this.internalCache = internalCache;
            this.externalCache = externalCache;
            this.externalFiles = externalFiles;
            this.externalRoot = externalRoot;
        }
    }
}
