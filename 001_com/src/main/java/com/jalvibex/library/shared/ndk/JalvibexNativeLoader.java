/*
 * Loads native shared libraries with fallbacks and records which names loaded. Each public loader
 * goes through loadNativeLib and tryLoadLibrary. That path returns at once for a name already
 * recorded, then tries System.loadLibrary, then a copy extracted earlier under the app's files/lib
 * directory. Last, it extracts the .so from the installed APKs (base, then splits), trying the
 * device's supported ABIs in order, and loads it by absolute path. All callers of this path are
 * synchronized on the class, so they never extract into the shared directory at the same time. The
 * main library's outcome is also cached in mainLibLoaded.
 */
package com.jalvibex.library.shared.ndk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.annotation.NonNull;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class JalvibexNativeLoader {

    /**
     * Written only by loadDefaultNativeLib under the class lock; volatile so isMainLibLoaded can
     * read it without taking that lock.
     */
    private static volatile boolean mainLibLoaded = false;

    private static final String TAG = "JalvibexNativeLoader";
    /**
     * Holds library names such as "jalvibex-native", not file names, and only after a successful
     * load; the synchronized wrapper lets isLibraryLoaded read it without the class lock.
     */
    private static final Set loadedLibraries = Collections.synchronizedSet(new HashSet<String>());

    public static boolean isMainLibLoaded() {
        return mainLibLoaded;
    }

    public static boolean isLibraryLoaded(@NonNull String libName) {
        return loadedLibraries.contains(libName);
    }

    /**
     * Returns false without any load attempt while the context provider has no context.
     */
    public static synchronized boolean loadDefaultNativeLib() {
        Context context = JalvibexContextProvider.getContext();

        if (context == null) {
            return false;
        }

        return loadDefaultNativeLib(context);
    }

    /**
     * A failed attempt leaves the flag false, so a later call tries again; after a success every
     * call returns true without loading.
     */
    public static synchronized boolean loadDefaultNativeLib(@NonNull Context context) {
        if (!mainLibLoaded) {
            mainLibLoaded = loadNativeLib(context, "jalvibex-native");
        }

        return mainLibLoaded;
    }

    public static synchronized boolean loadCustomNativeLib(@NonNull String libName) {
        Context context = JalvibexContextProvider.getContext();

        if (context == null) {
            return false;
        }

        return loadCustomNativeLib(context, libName);
    }

    public static synchronized boolean loadCustomNativeLib(@NonNull Context context, @NonNull String libName) {
        return loadNativeLib(context, libName);
    }

    private static boolean loadNativeLib(Context context, String libName) {
        boolean result = tryLoadLibrary(context, libName);
        if (result) {
            loadedLibraries.add(libName);
        }
        return result;
    }

    private static boolean tryLoadLibrary(Context context, String libName) {
        // Skips every load path for a name that already succeeded, so repeated calls cost only a
        // set lookup.
        if (loadedLibraries.contains(libName)){
            return true;
        }

        if (loadLibraryNormally(libName)) {
            return true;
        }

        try {
            // The mkdirs result is ignored; if the directory is missing, the file write in
            // loadFromApk throws and that method returns false.
            File localLibDir = new File(context.getFilesDir(), "lib");
            localLibDir.mkdirs();
            // For libName "foo" this gives "libfoolocal.so", a name distinct from the "libfoo.so"
            // entry looked up in the APK.
            File localLibFile = new File(localLibDir, getLocalLibFileName(libName));

            if (localLibFile.exists()) {
                if (loadFromPath(localLibFile.getAbsolutePath())) {
                    return true;
                } else {
                    // A copy that fails to load is removed so that the APK extraction below writes
                    // a fresh one.
                    localLibFile.delete();
                }
            }

            if (loadFromApk(context, localLibDir, localLibFile, libName)) {
                JalvibexLogger.d(TAG, "Loaded library from APK");
                return true;
            }
        } catch (Throwable throwable) {
            JalvibexLogger.e(TAG, "Attempts to load native library failed: " + libName, throwable);
        }

        JalvibexLogger.d(TAG, "Failed to load library:" + libName);

        return false;
    }

    private static boolean loadLibraryNormally(String libraryName) {
        try {
            System.loadLibrary(libraryName);
            JalvibexLogger.d(TAG, "Loaded library in normal way");
            return true;
        } catch (Throwable e) {
            JalvibexLogger.e(TAG, "initNativeLibs normal way failed:", e);
            return false;
        }
    }

    private static boolean loadFromPath(String libraryPath) {
        try {
            System.load(libraryPath);
            JalvibexLogger.d(TAG, "Loaded as local library");
            return true;
        } catch (Throwable e) {
            JalvibexLogger.e(TAG, "Loading library from path failed", e);
            return false;
        }
    }

    private static boolean loadFromApk(
        Context context,
        File localLibDir,
        File localLibFile,
        String libName
    ) {
        // Empties the whole local lib directory before extracting, so copies of other libraries
        // extracted earlier are deleted too.
        FileUtils.cleanDirectorySafe(localLibDir);

        // A null resource is allowed in try-with-resources; close is simply not called for it.
        try (ApkLibEntry libEntry = findLibraryInApk(context, getLibFileName(libName))){

            if (libEntry == null) {
                return false;
            }

            try (InputStream in = libEntry.zipFile.getInputStream(libEntry.zipEntry);
                 FileOutputStream out = new FileOutputStream(localLibFile);
            ) {
                int len = 0;
                byte[] buf = new byte[4096];

                // Stops when read returns -1 at end of entry; with a 4096-byte buffer, read does
                // not return 0 for a stream that has data left.
                while ((len = in.read(buf)) > 0) {
                    // Be nice to other threads
                    Thread.yield();
                    out.write(buf, 0, len);
                }
            }

        } catch (Throwable throwable) {
            JalvibexLogger.e(TAG, "loadFromApk failed:", throwable);
            return false;
        }

        // Runs after both streams are closed, so the extracted file is complete on disk before
        // System.load reads it.
        if (loadFromPath(localLibFile.getAbsolutePath())) {
            return true;
        } else {
            JalvibexLogger.w(TAG, "Failed to load library from APK: " + libName);
        }

        return false;
    }

    private static ApkLibEntry findLibraryInApk(Context context, String libraryName) {
        // The ABIs come in the device's order of preference, so the first matching entry is the
        // most preferred build of the library.
        String[] abis = Build.SUPPORTED_ABIS;

        for (String apkPath : getApkPaths(context)) {
            ZipFile zipFile = null;
            try {
                zipFile = new ZipFile(new File(apkPath), ZipFile.OPEN_READ);
                for (String abi : abis) {
                    // For abi "arm64-v8a" and "libfoo.so" the entry name is
                    // "lib/arm64-v8a/libfoo.so"; separatorChar is '/' on Android, as zip entry
                    // names need.
                    ZipEntry entry = zipFile.getEntry("lib" + File.separatorChar + abi + File.separatorChar + libraryName);
                    if (entry != null) {
                        // The returned entry owns the open zip file and closes it
                        return new ApkLibEntry(zipFile, entry);
                    }
                }
            } catch (Throwable e) {
                // Ignore and try the next APK
            }

            // Reached only when this APK had no matching entry or reading it threw, so the zip is
            // closed before the next APK is opened.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Throwable e) {
                    // Ignore and try the next APK
                }
            }
        }

        return null;
    }

    private static String[] getApkPaths(Context context) {
        String[] apkPaths = null;

        ApplicationInfo appInfo = context.getApplicationInfo();
        String[] splitSourceDirs = appInfo.splitSourceDirs;

        // The base APK always comes first; with two splits the result has three paths, base then
        // the splits in their given order.
        if (splitSourceDirs == null || splitSourceDirs.length == 0) {
            apkPaths = new String[]{appInfo.sourceDir};
        } else {
            apkPaths = new String[splitSourceDirs.length + 1];
            apkPaths[0] = appInfo.sourceDir;
            System.arraycopy(splitSourceDirs, 0, apkPaths, 1, splitSourceDirs.length);
        }

        return apkPaths;
    }

    private static String getLibFileName(String libName) {
        return "lib" + libName + ".so";
    }

    private static String getLocalLibFileName(String libName) {
        return "lib" + libName + "local.so";
    }

    /**
     * Owns the open zip file found by findLibraryInApk; close nulls both fields, so a second close
     * does nothing.
     */
    private static final class ApkLibEntry implements Closeable {
        public ZipFile zipFile;
        public ZipEntry zipEntry;

        public ApkLibEntry(ZipFile zipFile, ZipEntry zipEntry) {
            this.zipFile = zipFile;
            this.zipEntry = zipEntry;
        }

        @Override
        public void close()  {
            if (this.zipFile != null) {
                try {
                    this.zipFile.close();
                } catch (Exception e) {
                    JalvibexLogger.e(TAG, "loadFromApk failed:", e);
                }
            }

            zipFile = null;
            zipEntry = null;
        }
    }
}
