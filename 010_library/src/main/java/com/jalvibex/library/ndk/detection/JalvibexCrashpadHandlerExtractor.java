/*
 * Copies the Crashpad handler and trampoline shared libraries for the device's primary ABI out of
 * the app's APK. They go into a no-backup directory named after the package's last update time,
 * and their absolute paths are returned. ensureExtracted skips the copy when the stored timestamp
 * matches and both files already exist. Otherwise it extracts each library through a temp file and
 * a rename, marks both owner-executable, records the timestamp, and deletes other version
 * directories. The timestamp is written only after both copies succeed, so any failure returns
 * null and the next call tries the whole extraction again.
 */
package com.jalvibex.library.ndk.detection;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class JalvibexCrashpadHandlerExtractor {

    private static final String PREFS_NAME = "jalvibex_crashpad_handler";

    // Key = PackageInfo.lastUpdateTime captured at last successful extract.
    private static final String PREF_LAST_EXTRACTED_FOR = "lastExtractedFor";

    private static final String TAG = "JalvibexCrashpadExtractor";
    private static final String EXTRACT_DIR_NAME = "jalvibex_crashpad_handler";
    private static final String HANDLER_SO = "libbugsee-crashpad-handler.so";
    private static final String TRAMPOLINE_SO = "libbugsee-crashpad-trampoline.so";

    private JalvibexCrashpadHandlerExtractor() {
    }

    @Nullable
    static ExtractedPaths ensureExtracted(@NonNull Context context) {
        ApplicationInfo appInfo = context.getApplicationInfo();
        // This is 0 when the package lookup fails (see getLastUpdateTime).
        long lastUpdateTime = getLastUpdateTime(context);
        File versionDir = getVersionDir(context, lastUpdateTime);
        File handlerFile = new File(versionDir, HANDLER_SO);
        File trampolineFile = new File(versionDir, TRAMPOLINE_SO);

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The default of -1 never matches a real timestamp or the fallback 0, so the first run
        // always extracts.
        long lastExtractedFor = prefs.getLong(PREF_LAST_EXTRACTED_FOR, -1L);
        // Both files must also exist, so a deleted library forces re-extraction even when the
        // timestamp matches.
        if (lastExtractedFor == lastUpdateTime && handlerFile.isFile() && trampolineFile.isFile()) {
            return new ExtractedPaths(trampolineFile.getAbsolutePath(), handlerFile.getAbsolutePath());
        }

        // The isDirectory check comes first because mkdirs returns false for a directory that
        // already exists.
        if (!versionDir.isDirectory() && !versionDir.mkdirs()) {
            JalvibexLogger.w(TAG, "Failed to create extraction directory: " + versionDir.getAbsolutePath());
            return null;
        }

        // Only the first ABI is tried. If the APK has no entry under it, extraction fails rather
        // than falling back to another ABI.
        String abi = primaryAbi();
        if (StringUtils.isNullOrEmpty(abi)) {
            JalvibexLogger.w(TAG, "No supported ABI; skipping extraction");
            return null;
        }

        String apkPath = appInfo.sourceDir;
        if (StringUtils.isNullOrEmpty(apkPath)) {
            JalvibexLogger.w(TAG, "ApplicationInfo.sourceDir is empty");
            return null;
        }

        if (!extractFromApk(apkPath, abi, HANDLER_SO, handlerFile)) {
            return null;
        }
        if (!extractFromApk(apkPath, abi, TRAMPOLINE_SO, trampolineFile)) {
            // Deleting the handler avoids leaving half a pair behind, and the timestamp is not
            // recorded, so the next call extracts both again.
            handlerFile.delete();
            return null;
        }

        // setExecutable(true, true): owner-only.
        handlerFile.setExecutable(true, true);
        // The boolean results of setExecutable are ignored.
        trampolineFile.setExecutable(true, true);

        // Recorded only after both files are in place. apply writes asynchronously, so a crash
        // right after this line can leave the old value, which only causes a re-extraction.
        prefs.edit().putLong(PREF_LAST_EXTRACTED_FOR, lastUpdateTime).apply();

        // Runs after the new directory is complete, so earlier versions are removed only once a
        // usable copy exists.
        cleanupOldVersionDirs(context, versionDir);

        JalvibexLogger.d(TAG, "Crashpad helpers extracted to " + versionDir.getAbsolutePath());
        return new ExtractedPaths(trampolineFile.getAbsolutePath(), handlerFile.getAbsolutePath());
    }

    @VisibleForTesting
    @NonNull
    static File getVersionDir(@NonNull Context context, long lastUpdateTime) {
        // Example: lastUpdateTime 1700000000000 gives
        // <noBackupFilesDir>/jalvibex_crashpad_handler/1700000000000.
        return new File(
                new File(context.getNoBackupFilesDir(), EXTRACT_DIR_NAME),
                Long.toString(lastUpdateTime));
    }

    /**
     * The update time changes when the app is updated, so each installed version gets its own
     * directory.
     */
    private static long getLastUpdateTime(@NonNull Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .lastUpdateTime;
        } catch (Throwable t) {
            // Fall back to 0 so the extractor still works with a fixed version dir.
            return 0L;
        }
    }

    @Nullable
    private static String primaryAbi() {
        // Android lists SUPPORTED_ABIS in order of preference, so index 0 is the device's
        // preferred ABI.
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis == null || abis.length == 0) {
            return null;
        }
        return abis[0];
    }

    private static boolean extractFromApk(@NonNull String apkPath,
                                          @NonNull String abi,
                                          @NonNull String libName,
                                          @NonNull File target) {
        // For example, abi "arm64-v8a" and libName "x.so" give the entry "lib/arm64-v8a/x.so".
        String entryPath = "lib/" + abi + "/" + libName;
        // The temp file sits in the target's own directory, so the rename below stays on one
        // filesystem.
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");

        try (ZipFile zip = new ZipFile(apkPath)) {
            ZipEntry entry = zip.getEntry(entryPath);
            if (entry == null) {
                JalvibexLogger.w(TAG, "APK entry not found: " + entryPath);
                return false;
            }
            try (InputStream in = zip.getInputStream(entry);
                 FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                try {
                    // Flushes the bytes to storage before the rename makes the file visible under
                    // its final name. A failed sync is ignored and the copy is still used.
                    out.getFD().sync();
                } catch (IOException ignored) {
                }
            }
        } catch (IOException e) {
            JalvibexLogger.e(TAG, "Failed to extract " + entryPath + " from " + apkPath, e);
            tmp.delete();
            return false;
        }

        if (!tmp.renameTo(target)) {
            JalvibexLogger.w(TAG, "Failed to atomically rename " + tmp.getAbsolutePath() + " to " + target.getAbsolutePath());
            tmp.delete();
            return false;
        }
        return true;
    }

    /**
     * listFiles returns null when the root is missing or cannot be listed, and nothing is deleted
     * in that case.
     */
    private static void cleanupOldVersionDirs(@NonNull Context context, @NonNull File keep) {
        File root = new File(context.getNoBackupFilesDir(), EXTRACT_DIR_NAME);
        File[] children = root.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Both keep and the children are built on the same root, so the path comparison
            // matches the current version directory.
            if (child.equals(keep)) {
                continue;
            }
            deleteRecursively(child);
        }
    }

    /**
     * Children are deleted before their parent because File.delete cannot remove a non-empty
     * directory. Failed deletes are silently ignored.
     */
    private static void deleteRecursively(@NonNull File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    deleteRecursively(c);
                }
            }
        }
        f.delete();
    }

    static final class ExtractedPaths {
        @NonNull
        final String trampolinePath;
        @NonNull
        final String handlerPath;

        /**
         * The trampoline path comes first, unlike the order in which ensureExtracted extracts the
         * files, so call sites must not swap the arguments.
         */
        ExtractedPaths(@NonNull String trampolinePath, @NonNull String handlerPath) {
            this.trampolinePath = trampolinePath;
            this.handlerPath = handlerPath;
        }
    }
}
