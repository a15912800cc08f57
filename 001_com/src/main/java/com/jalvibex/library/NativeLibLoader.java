/*
 * Loads the jalvibex-native library once per process, trying three sources in order. First
 * System.loadLibrary by base name, then a previously extracted copy in the app's files/lib
 * directory, then the file extracted from the APK or its split APKs and loaded with System.load.
 * The loaded flag is set only inside the synchronized entry point, so calls after a success return
 * at once, while a failure leaves it false and a later call tries again. isCritical only decides
 * whether failures are logged as errors.
 */
package com.jalvibex.library;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class NativeLibLoader{

    private final static String TAG = "v1";

    // Private helper class for holding the ZipFile and Entry resources
    private static class ApkLibrary {
        /**
         * The ZipFile must stay open while the entry is read; after a successful lookup,
         * extractAndLoad owns it and closes it.
         */
        public ZipFile zipFile;
        public ZipEntry zipEntry;

        public ApkLibrary(ZipFile file, ZipEntry entry) {
            zipFile = file;
            zipEntry = entry;
        }
    }

    private final static NativeLibraryNames NATIVE_LIB = new NativeLibraryNames("jalvibex-native");

    /**
     * volatile so that callers can read the flag without taking the lock that guards its writes.
     */
    public static volatile boolean loaded = false;

    /**
     * Finds a specific library by name and ABI in the list of APK files.
     * @return An ApkLibrary object if found, null otherwise.
     */
    private static ApkLibrary findLibraryEntry(Context context, String libraryFileName) {
        // APKs are searched in getApkPaths order, and within each APK the ABIs in
        // Build.SUPPORTED_ABIS order, so the first APK holding any supported ABI wins.
        String[] apkFilesPaths = NativeLibLoader.getApkPaths(context);
        for (String apkFilePath : apkFilesPaths) {
            ZipFile zipFile = null;

            try {
                // An APK that cannot be opened is skipped, leaving zipFile null.
                zipFile = new ZipFile(new File(apkFilePath), ZipFile.OPEN_READ);
            } catch (IOException e) {
                // Don't return or throw, just check the next one.
            }

            if (zipFile != null) {
                for (String abi : NativeLibLoader.getSupportedAbis()) {
                    ZipEntry zipEntry = zipFile.getEntry("lib" + File.separatorChar + abi + File.separatorChar + libraryFileName);
                    if (zipEntry != null) {
                        return new ApkLibrary(zipFile, zipEntry); // Found, return resources and stop
                    }
                }
                // Entry not found in this zip, close it before going to the next one
                try {
                    // Closed only on a miss; on a hit the open file is handed to the caller.
                    zipFile.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }

        return null; // Not found in any APK
    }

    /**
     * Empties the local lib directory, including any old libraryFile, then copies the APK entry
     * there and loads it. Returns false when no APK has the entry or when copying or loading
     * fails. A null listFiles result throws inside the inner try and is ignored.
     */
    private static boolean extractAndLoad(Context context, File localLibraryDir, File libraryFile, NativeLibraryNames libName, boolean isCritical) {

        InputStream inputStream = null;
        ApkLibrary apkLib = null;

        try { // Wrap in try-finally to ensure resources are released
            try {
                // additional robustness - first delete all existing files from the lib dir
                for (File tmp: localLibraryDir.listFiles())
                    tmp.delete();
            } catch (Exception e) {
                // ignore
            }

            apkLib = findLibraryEntry(context, libName.libraryFileName);
            if (apkLib != null) { // We have the resources
                try {
                    inputStream = apkLib.zipFile.getInputStream(apkLib.zipEntry);
                    try (FileOutputStream outputStream = new FileOutputStream(libraryFile)) {
                        byte[] buf = new byte[4096];
                        int len;
                        while ((len = inputStream.read(buf)) > 0) {
                            // Gives other threads a chance to run between 4 KB chunks of the copy.
                            Thread.yield();
                            outputStream.write(buf, 0, len);
                        }
                    }

                    try {
                        // A failed System.load raises an Error, not an Exception, so it needs its
                        // own catch.
                        System.load(libraryFile.getAbsolutePath());
                        return true;
                    } catch (Error e) {
                        if (isCritical)
                            Logger.logError(TAG, "loadFromApk failed:", e);
                    }
                } catch (Exception e) {
                    if (isCritical)
                        Logger.logError(TAG, "loadFromApk failed:", e);
                }
            }
            return false;
        } finally {
            // Runs on every path, including the successful return, so the stream and the zip are
            // always released.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    if (isCritical)
                        Logger.logError(TAG, "loadFromApk failed:", e);
                }
            }

            if (apkLib != null && apkLib.zipFile != null) {
                try {
                    apkLib.zipFile.close();
                } catch (Exception e) {
                    if (isCritical)
                        Logger.logError(TAG, "loadFromApk failed:", e);
                }
            }
        }
    }

    synchronized public static void loadNativeLibrary(Context context, boolean isCritical) {
        if (loaded)
            return;
        loaded = tryLoadLibrary(context, NATIVE_LIB, isCritical);
    }

    private static boolean tryLoadLibrary(Context context, NativeLibraryNames name, boolean isCritical) {
        try {
            try {
                /* Try loading in the normal way (includes replacements as well) */
                System.loadLibrary(name.baseName);
                Logger.logDebug(TAG, "Loaded library in normal way" );
                return true;
            } catch (Error e) {
                if (isCritical)
                    Logger.logError(TAG, "initNativeLibs normal way failed:", e);
            }

            File localLibraryDir = new File(context.getFilesDir(), "lib");
            // The result of mkdirs is ignored; if the directory is missing, the later steps fail
            // and the outer catch handles it.
            localLibraryDir.mkdirs();


            File libraryFile = new File(localLibraryDir, name.localLibraryFileName);

            /* Try local dir - exists check first */
            if (libraryFile.exists())
            {
                try {
                    System.load(libraryFile.getAbsolutePath());

                    Logger.logDebug(TAG, "Loaded as local library");
                    return true;
                }
                catch (Error e)
                {
                    /* broken library somewhere in the file system. remove and try to load from APK */
                    libraryFile.delete();
                }
            }

            if (extractAndLoad(context, localLibraryDir, libraryFile, name, isCritical))
            {
                Logger.logDebug(TAG, "Loaded library from APK");
                return true;
            }
        } catch (Throwable e) {
            // Catches any other Throwable, so this method reports failure through its return value
            // and never throws.
            if (isCritical)
                Logger.logError(TAG, "", e);
        }

        // Logged at debug level whatever isCritical is.
        Logger.logDebug(TAG, "Failed to load library:" + name.baseName );

        return false;
    }

    private static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    private static String[] getApkPaths(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();

        String sourceApk = applicationInfo.sourceDir;
        String[] splitSourceApks = applicationInfo.splitSourceDirs;

        // The base APK always comes first, followed by any split APKs in their given order.
        if (splitSourceApks == null || splitSourceApks.length == 0)
            return new String[] { sourceApk };
        else {
            String[] apkFilesLocations = new String[1 + splitSourceApks.length];
            apkFilesLocations[0] = sourceApk;
            System.arraycopy(splitSourceApks, 0, apkFilesLocations, 1, splitSourceApks.length);
            return apkFilesLocations;
        }
    }
}
