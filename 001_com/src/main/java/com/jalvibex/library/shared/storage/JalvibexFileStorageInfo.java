/*
 * Resolves and caches the folder paths the library stores its data under, each one a child of a
 * single root folder inside the app's internal files directory. One process-wide instance is
 * created lazily with double-checked locking on the class. Each path is built on its first request
 * under the instance's own lock and then reused. Every child path calls getRootDataFolderPath, so
 * the root is always resolved first, from the context that JalvibexContextProvider supplies. Two
 * getters return bare folder names rather than paths.
 */
package com.jalvibex.library.shared.storage;

import android.content.Context;

import androidx.annotation.NonNull;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.shared.util.FilenameUtils;

public final class JalvibexFileStorageInfo {
    /**
     * Volatile so that a thread which skips the synchronized block in getInstance still sees a
     * fully constructed object.
     */
    private static volatile JalvibexFileStorageInfo instance;
    /**
     * Guards the lazily built path fields. It is separate from the class monitor that getInstance
     * locks.
     */
    private final Object lock = new Object();

    /**
     * Each path field stays null until its getter first runs, and it is only written while lock is
     * held.
     */
    private String rootDataFolderPath;
    private String captureFolderPath;
    private String sharedContentFolderPath;
    private String snapshotsFolderPath;
    private String bundlesFolderPath;
    private String performanceFolderPath;
    private String detectionFolderPath;
    private String relayFolderPath;

    private JalvibexFileStorageInfo() {
    }

    @NonNull
    public static JalvibexFileStorageInfo getInstance() {
        if (instance == null) {
            synchronized (JalvibexFileStorageInfo.class) {
                if (instance == null) {
                    instance = new JalvibexFileStorageInfo();
                }
            }
        }

        return instance;
    }

    private Context getContext() {
        return JalvibexContextProvider.getContext();
    }

    @NonNull
    public String getRootDataFolderPath() {
        if (rootDataFolderPath == null) {
            synchronized (lock) {
                if (rootDataFolderPath == null) {
                    // Requires JalvibexContextProvider to supply a context on first call. Example: a
                    // files dir of "<files>" yields "<files>/jalvibex_data".
                    rootDataFolderPath = FilenameUtils.concat(this.getContext().getFilesDir().getPath(), "jalvibex_data");
                }
            }
        }

        return rootDataFolderPath;
    }

    @NonNull
    public String getCaptureFolderPath() {
        if (captureFolderPath == null) {
            synchronized (lock) {
                if (captureFolderPath == null) {
                    // This calls getRootDataFolderPath while lock is already held. Java monitors
                    // are reentrant, so the nested synchronized block there does not deadlock.
                    captureFolderPath = FilenameUtils.concat(getRootDataFolderPath(), "capture");
                }
            }
        }

        return captureFolderPath;
    }

    @NonNull
    public String getSharedContentFolderPath() {
        if (sharedContentFolderPath == null) {
            synchronized (lock) {
                if (sharedContentFolderPath == null) {
                    // Named snapshots_shared and kept beside the snapshots folder, under the same
                    // root.
                    sharedContentFolderPath = FilenameUtils.concat(getRootDataFolderPath(), "snapshots_shared");
                }
            }
        }

        return sharedContentFolderPath;
    }

    @NonNull
    public String getSnapshotsFolderPath() {
        if (snapshotsFolderPath == null) {
            synchronized (lock) {
                if (snapshotsFolderPath == null) {
                    snapshotsFolderPath = FilenameUtils.concat(getRootDataFolderPath(), "snapshots");
                }
            }
        }

        return snapshotsFolderPath;
    }

    @NonNull
    public String getSnapshotPartsFolderName() {
        // Returns a fixed folder name, not a full path, so nothing here joins it to a parent
        // folder.
        return "parts";
    }

    @NonNull
    public String getSnapshotExportsFolderName() {
        return "exports";
    }

    @NonNull
    public String getBundlesFolderPath() {
        if (bundlesFolderPath == null) {
            synchronized (lock) {
                if (bundlesFolderPath == null) {
                    bundlesFolderPath = FilenameUtils.concat(getRootDataFolderPath(), "bundles");
                }
            }
        }

        return bundlesFolderPath;
    }

    @NonNull
    public String getPerformanceFolderPath() {
        if (performanceFolderPath == null) {
            synchronized (lock) {
                if (performanceFolderPath == null) {
                    performanceFolderPath = FilenameUtils.concat(getRootDataFolderPath(), "performance");
                }
            }
        }

        return performanceFolderPath;
    }

    public String getRelayFolderPath() {
        if (relayFolderPath == null) {
            synchronized (lock) {
                if (relayFolderPath == null) {
                    relayFolderPath = FilenameUtils.concat(getRootDataFolderPath(), "relay");
                }
            }
        }

        return relayFolderPath;
    }

    @NonNull
    public String getDetectionFolderPath() {
        if (detectionFolderPath == null) {
            synchronized (lock) {
                if (detectionFolderPath == null) {
                    detectionFolderPath = FilenameUtils.concat(getRootDataFolderPath(), "detection");
                }
            }
        }

        return detectionFolderPath;
    }
}
