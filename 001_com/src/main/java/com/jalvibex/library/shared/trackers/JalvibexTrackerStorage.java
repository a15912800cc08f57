/*
 * Tracks free and total space on the device data directory, the primary external storage and any
 * other storage volumes, and notifies listeners when those figures, the internal low-space level
 * or the set of volumes change. Each refresh runs updateMetrics, which finds volumes into
 * statFsByVolume, reads each StatFs into a VolumeMetrics, and drops metrics whose StatFs entry is
 * gone. Callers compare snapshots taken before and after to decide which listener callbacks to
 * fire. Media mount, unmount and removal broadcasts give a faster path that updates a single
 * volume. Both maps and the receiver field are guarded by lock, and initialize and reset start and
 * stop the refresh task and receiver together.
 */
package com.jalvibex.library.shared.trackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.util.StringUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class JalvibexTrackerStorage extends JalvibexTrackerBase<JalvibexTrackerStorage.StorageChangeListener> {

    /**
     * Reserved volume IDs; every other volume is keyed by its UUID or, when it has no valid UUID,
     * by its directory path.
     */
    public static final String VOLUME_ID_INTERNAL = "$MAIN";
    public static final String VOLUME_ID_EXTERNAL = "$EXTERNAL";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before
     * construction is visible.
     */
    private static volatile JalvibexTrackerStorage instance;

    /**
     * Guards volumeMetrics, statFsByVolume and volumeReceiver; listener callbacks from
     * removeVolume and onVolumeMounted run while it is held, which works because Java monitors are
     * reentrant for the same thread.
     */
    private final Object lock = new Object();
    /**
     * Created once so the scheduled task always refers to the same Runnable.
     */
    private final Runnable refreshTask = this::refreshStorageMetrics;

    private JalvibexHandlerWrapper.ScheduledTask scheduledTask;
    /**
     * Single instance reused across refreshes and returned as-is by getInternalStorageMetrics, so
     * readers see its fields change in place.
     */
    private final VolumeMetrics internalMetrics = new VolumeMetrics(VOLUME_ID_INTERNAL);
    /**
     * Keyed like statFsByVolume; its entries are pruned to those keys at the end of each
     * updateMetrics.
     */
    private final Map<String, VolumeMetrics> volumeMetrics = new HashMap<>();
    /**
     * The set of keys here decides which volumes are tracked; only removeVolume deletes from it,
     * and the discovery and lookup methods only add.
     */
    private final Map<String, StatFs> statFsByVolume = new HashMap<>();
    /**
     * Lazily cached by getStorageManager.
     */
    private StorageManager storageManager;
    private BroadcastReceiver volumeReceiver;
    // Number of refreshes left before all StatFs instances are re-pointed at their paths
    private int restatCountdown = 20;


    @NonNull
    public static JalvibexTrackerStorage getInstance() {
        // The first check skips locking once the instance exists; the second check inside the lock
        // stops two threads from both constructing it.
        if (instance == null) {
            synchronized (JalvibexTrackerStorage.class) {
                if (instance == null) {
                    instance = new JalvibexTrackerStorage();
                }
            }
        }
        return instance;
    }


    /**
     * Calling initialize here means the first getInstance call already starts periodic refreshes
     * and registers the media receiver.
     */
    private JalvibexTrackerStorage() {
        initialize();
    }


    /**
     * Periodic task body: the internal figures are read before the update so a level change can be
     * detected even on the first run, when previousMetrics is still empty and the old level is
     * Unknown.
     */
    private void refreshStorageMetrics() {
        long oldFreeSpace = internalMetrics.freeSpace;
        DiskMemoryLevel oldLevel = internalMetrics.memoryLevel;

        Map<String, VolumeMetrics> previousMetrics;

        // Values are duplicated rather than referenced because updateMetrics rewrites the same
        // VolumeMetrics objects in place; without the copy, before and after would be one object
        // and no change would ever be seen.
        synchronized (lock) {
            previousMetrics = new HashMap<>();

            for (Map.Entry<String, VolumeMetrics> entry : volumeMetrics.entrySet()) {
                previousMetrics.put(entry.getKey(), entry.getValue().duplicate());
            }
        }

        updateMetrics();

        Map<String, VolumeMetrics> currentMetrics;

        synchronized (lock) {
            // Shallow copy: the values are the live objects just updated, which is fine because
            // they are only read here.
            currentMetrics = new HashMap<>(volumeMetrics);
        }

        // Only volumes present both before and after are compared; added or removed volumes are
        // announced through notifyVolumeChanges, not here.
        Set<String> commonVolumeIds = new HashSet<>(currentMetrics.keySet());
        commonVolumeIds.retainAll(previousMetrics.keySet());

        DiskMemoryLevel newLevel = internalMetrics.memoryLevel;

        // Example: internal free space drops from 60 MiB to 40 MiB, so the level goes Normal to
        // Low; the level callback fires first, then a free-space callback for the internal volume
        // because it is among the common IDs.
        if (oldLevel != newLevel
                || oldFreeSpace != internalMetrics.freeSpace
                || hasVolumeChanged(previousMetrics, currentMetrics, commonVolumeIds)) {
            if (oldLevel != newLevel) {
                notifyLevelChanged(newLevel);
            }

            for (String volumeId : commonVolumeIds) {
                VolumeMetrics before = previousMetrics.get(volumeId);
                VolumeMetrics after = currentMetrics.get(volumeId);

                // A change in total space alone also counts, for example after a volume is
                // re-pointed by restatVolumes.
                if (before != null && after != null
                        && (before.freeSpace != after.freeSpace
                        || before.totalSpace != after.totalSpace)) {
                    notifyFreeSpaceChanged(after);
                }
            }
        }
    }


    /**
     * Full re-scan used when a media event cannot be pinned to one volume: it diffs the volume IDs
     * before and after updateMetrics and reports each new ID as added and each vanished ID as
     * removed.
     */
    private void notifyVolumeChanges() {
        Map<String, VolumeMetrics> previousMetrics;

        synchronized (lock) {
            previousMetrics = new HashMap<>();

            for (Map.Entry<String, VolumeMetrics> entry : volumeMetrics.entrySet()) {
                previousMetrics.put(entry.getKey(), entry.getValue().duplicate());
            }
        }

        updateMetrics();

        Map<String, VolumeMetrics> currentMetrics;

        synchronized (lock) {
            currentMetrics = new HashMap<>(volumeMetrics);
        }

        Set<String> beforeIds = previousMetrics.keySet();
        Set<String> afterIds = currentMetrics.keySet();

        Set<String> addedIds = new HashSet<>(afterIds);
        addedIds.removeAll(beforeIds);

        Set<String> removedIds = new HashSet<>(beforeIds);
        // Removed volumes are reported with their pre-update duplicate, because updateMetrics has
        // already dropped them from the live map.
        removedIds.removeAll(afterIds);

        for (String volumeId : addedIds) {
            VolumeMetrics volume;

            if ((volume = currentMetrics.get(volumeId)) != null) {
                notifyVolumeAdded(volume);
            }
        }

        for (String volumeId : removedIds) {
            VolumeMetrics volume;

            if ((volume = previousMetrics.get(volumeId)) != null) {
                notifyVolumeRemoved(volume);
            }
        }
    }


    /**
     * Returns true as soon as any volume present in both snapshots differs in free or total bytes;
     * an empty ID set gives false.
     */
    private boolean hasVolumeChanged(Map<String, VolumeMetrics> previousMetrics,
                                     Map<String, VolumeMetrics> currentMetrics,
                                     Set<String> commonVolumeIds) {
        for (String volumeId : commonVolumeIds) {
            VolumeMetrics before = previousMetrics.get(volumeId);
            VolumeMetrics after = currentMetrics.get(volumeId);

            if (before != null && after != null
                    && (before.freeSpace != after.freeSpace
                    || before.totalSpace != after.totalSpace)) {
                return true;
            }
        }

        return false;
    }


    /**
     * Must be called without relying on lock being held: it takes lock itself, and initStatFs and
     * restatVolumes lock on their own.
     */
    private void updateMetrics() {
        initStatFs();

        // Post-decrement compares the old value: starting at 20, calls see 20 down to 1 without
        // restatting, and the 21st call sees 0, restats and resets the counter, so restat happens
        // every 21 updates.
        if (restatCountdown-- <= 0) {
            restatCountdown = 20;
            restatVolumes();
        }

        synchronized (lock) {
            StatFs internalStat;

            if ((internalStat = statFsByVolume.get(VOLUME_ID_INTERNAL)) != null) {
                long total = getTotalBytes(internalStat);
                long free = getFreeBytes(internalStat);

                internalMetrics.totalSpace = total;
                internalMetrics.freeSpace = free;
                // A zero total means the StatFs read no blocks; such a volume is reported as
                // Normal rather than Critical, even though its free bytes are also 0.
                internalMetrics.memoryLevel = total == 0
                        ? DiskMemoryLevel.Normal
                        : DiskMemoryLevel.getByFreeDiskMemorySize(free);

                // Putting the shared instance back makes sure the internal entry exists in the map
                // after the first successful read.
                volumeMetrics.put(VOLUME_ID_INTERNAL, internalMetrics);
            }

            for (Map.Entry<String, StatFs> entry : statFsByVolume.entrySet()) {
                if (entry.getKey().equals(VOLUME_ID_INTERNAL)) {
                    continue;
                }

                StatFs statFs;

                // Defensive skip; entries are only ever put with non-null StatFs values by the
                // code here.
                if ((statFs = entry.getValue()) == null) {
                    continue;
                }

                long total = getTotalBytes(statFs);
                long free = getFreeBytes(statFs);
                VolumeMetrics metric = volumeMetrics.get(entry.getKey());

                // A volume seen for the first time gets a new metrics object here, which
                // notifyVolumeChanges then reports as added.
                if (metric == null) {
                    metric = new VolumeMetrics(entry.getKey());
                    volumeMetrics.put(entry.getKey(), metric);
                }

                metric.totalSpace = total;
                metric.freeSpace = free;
                metric.memoryLevel = total == 0
                        ? DiskMemoryLevel.Normal
                        : DiskMemoryLevel.getByFreeDiskMemorySize(free);
            }

            // Stale IDs are collected first and removed afterwards so the map is not changed while
            // it is being iterated.
            Set<String> staleIds = new HashSet<>();

            for (Map.Entry<String, VolumeMetrics> entry : volumeMetrics.entrySet()) {
                if (!statFsByVolume.containsKey(entry.getKey())) {
                    staleIds.add(entry.getKey());
                }
            }

            for (String stale : staleIds) {
                volumeMetrics.remove(stale);
            }
        }
    }


    /**
     * The internal StatFs is created only once; later calls reuse it and only look for volumes not
     * yet known.
     */
    private void initStatFs() {
        synchronized (lock) {
            if (!statFsByVolume.containsKey(VOLUME_ID_INTERNAL)) {
                StatFs internalStat;

                if ((internalStat = createStatFs(getDataDirectoryPath())) != null) {
                    statFsByVolume.put(VOLUME_ID_INTERNAL, internalStat);
                }
            }

            // Called with lock held because discoverVolumes writes statFsByVolume without locking
            // itself.
            discoverVolumes();
        }
    }


    /**
     * Adds StatFs entries for the external storage path and for each non-primary StorageManager
     * volume not already tracked; existing entries are never replaced here.
     */
    private void discoverVolumes() {
        boolean isInstantApp = JalvibexTrackerApplication.getInstance().isInstantApp();

        // Instant apps skip the primary external storage lookup.
        if (!isInstantApp) {
            try {
                String externalPath;

                if ((externalPath = getExternalPath()) != null && !statFsByVolume.containsKey(VOLUME_ID_EXTERNAL)) {
                    StatFs externalStat;

                    if ((externalStat = createStatFs(externalPath)) != null) {
                        statFsByVolume.put(VOLUME_ID_EXTERNAL, externalStat);
                    }
                }
            } catch (Exception ex) {
                JalvibexLogger.e("JalvibexTrackerStorage", "Failed to initialize external storage StatFs", ex);
            }
        }

        // Below API 24 StorageManager.getStorageVolumes is unavailable, so only the internal and
        // external entries can exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                StorageManager manager;

                if ((manager = getStorageManager()) == null) {
                    // Returns from the whole method, skipping every further volume.
                    return;
                }

                for (StorageVolume volume : manager.getStorageVolumes()) {
                    // The primary volume is already covered by the external entry, so it is
                    // skipped to avoid tracking it twice.
                    if (volume.isPrimary()) {
                        continue;
                    }

                    String uuid = null;
                    String path = null;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String rawUuid = volume.getUuid();

                        // UUIDs rejected by StringUtils.isValidUuid are dropped, which makes the
                        // volume fall back to being keyed by its path.
                        if (StringUtils.isValidUuid(rawUuid)) {
                            uuid = rawUuid;
                        }
                    }

                    // StorageVolume.getDirectory exists only from API 30; on older releases path
                    // stays null and the volume is not added.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            File directory;

                            if ((directory = volume.getDirectory()) != null) {
                                path = directory.getAbsolutePath();
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    if (path == null) {
                        try {
                            Context context = getContext();

                            if (context != null) {
                                volume.getDescription(context);
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    // Volumes with a valid UUID are keyed by it, others by their path
                    if (uuid != null && path != null) {
                        if (!statFsByVolume.containsKey(uuid)) {
                            StatFs statFs;

                            if ((statFs = createStatFs(path)) != null) {
                                statFsByVolume.put(uuid, statFs);
                            }
                        }
                    } else if (path != null) {
                        if (!statFsByVolume.containsKey(path)) {
                            StatFs statFs;

                            if ((statFs = createStatFs(path)) != null) {
                                statFsByVolume.put(path, statFs);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                JalvibexLogger.e("JalvibexTrackerStorage", "Failed to discover volumes via StorageManager", ex);
            }
        }
    }


    /**
     * Re-points every tracked StatFs at its path so its block counts reflect the current file
     * system; each volume's failure is logged and the loop moves on.
     */
    private void restatVolumes() {
        synchronized (lock) {
            for (Map.Entry<String, StatFs> entry : statFsByVolume.entrySet()) {
                StatFs statFs;
                String volumeId = entry.getKey();

                if ((statFs = entry.getValue()) == null) {
                    continue;
                }

                String path = null;

                try {
                    if (volumeId.equals(VOLUME_ID_INTERNAL)) {
                        path = getDataDirectoryPath();
                    } else if (volumeId.equals(VOLUME_ID_EXTERNAL)) {
                        path = getExternalPath();
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        StorageManager manager;

                        if ((manager = getStorageManager()) == null) {
                            // Continues the outer loop, leaving this volume's StatFs as it was.
                            continue;
                        }

                        for (StorageVolume vol : manager.getStorageVolumes()) {
                            if (vol.isPrimary()) {
                                continue;
                            }

                            boolean match = false;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                match = volumeId.equals(vol.getUuid());
                            }

                            if (match) {
                                // Keeps searching when the matching volume has no directory
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                        File directory;

                                        if ((directory = vol.getDirectory()) != null) {
                                            path = directory.getAbsolutePath();
                                            break;
                                        }
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }

                    // A null path, meaning the volume was not found, skips the restat and keeps
                    // the previous figures.
                    if (path != null) {
                        statFs.restat(path);
                    }
                } catch (Exception ex) {
                    JalvibexLogger.e("JalvibexTrackerStorage", "Failed to restat volume: " + volumeId, ex);
                }
            }
        }
    }


    private static String getDataDirectoryPath() {
        return Environment.getDataDirectory().getAbsolutePath();
    }


    /**
     * Returns null instead of throwing so callers can treat a missing external path as "no
     * external volume".
     */
    private static String getExternalPath() {
        try {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        } catch (Exception ex) {
            JalvibexLogger.e("JalvibexTrackerStorage", "Failed to get external storage path", ex);
            return null;
        }
    }


    /**
     * Returns null for a null path or when the StatFs constructor rejects the path, so callers
     * only store StatFs that could be created.
     */
    private static StatFs createStatFs(String path) {
        if (path == null) {
            return null;
        }

        StatFs statFs = null;

        try {
            statFs = new StatFs(path);
        } catch (Exception ex) {
            JalvibexLogger.e("JalvibexTrackerStorage", "Failed to create StatFs for path: " + path, ex);
        }

        return statFs;
    }


    private static long getTotalBytes(StatFs statFs) {
        if (statFs != null) {
            // Example: 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes.
            return statFs.getBlockCountLong() * statFs.getBlockSizeLong();
        }

        return 0;
    }


    private static long getFreeBytes(StatFs statFs) {
        if (statFs != null) {
            // Uses available blocks, the space usable by the app, not every free block on the file
            // system.
            return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
        }

        return 0;
    }


    /**
     * Both the plain and the bound listener lists are notified, in that order, synchronously on
     * the calling thread.
     */
    private void notifyLevelChanged(DiskMemoryLevel newDiskMemoryLevel) {
        for (JalvibexTrackerStorage.StorageChangeListener listener : getListeners()) {
            listener.onStorageFreeSpaceLevelChanged(newDiskMemoryLevel);
        }

        for (JalvibexTrackerStorage.StorageChangeListener listener : getBoundListeners()) {
            listener.onStorageFreeSpaceLevelChanged(newDiskMemoryLevel);
        }
    }


    /**
     * Routes by ID: only the internal volume goes to onStorageFreeSpaceChanged; the external entry
     * and every removable volume go to onExternalStorageFreeSpaceChanged.
     */
    private void notifyFreeSpaceChanged(VolumeMetrics volume) {
        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        for (JalvibexTrackerStorage.StorageChangeListener listener : getListeners()) {
            if (volume.getVolumeId().equals(VOLUME_ID_INTERNAL)) {
                listener.onStorageFreeSpaceChanged(volume);
            } else {
                listener.onExternalStorageFreeSpaceChanged(volume);
            }
        }

        for (JalvibexTrackerStorage.StorageChangeListener listener : getBoundListeners()) {
            if (volume.getVolumeId().equals(VOLUME_ID_INTERNAL)) {
                listener.onStorageFreeSpaceChanged(volume);
            } else {
                listener.onExternalStorageFreeSpaceChanged(volume);
            }
        }
    }


    private void notifyVolumeAdded(VolumeMetrics volume) {
        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        for (JalvibexTrackerStorage.StorageChangeListener listener : getListeners()) {
            listener.onVolumeAdded(volume);
        }

        for (JalvibexTrackerStorage.StorageChangeListener listener : getBoundListeners()) {
            listener.onVolumeAdded(volume);
        }
    }


    private void notifyVolumeRemoved(VolumeMetrics volume) {
        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        for (JalvibexTrackerStorage.StorageChangeListener listener : getListeners()) {
            listener.onVolumeRemoved(volume);
        }

        for (JalvibexTrackerStorage.StorageChangeListener listener : getBoundListeners()) {
            listener.onVolumeRemoved(volume);
        }
    }


    /**
     * Caches the service once obtained; a missing context is not cached, so a later call can still
     * succeed, and a failure is logged and yields null.
     */
    private StorageManager getStorageManager() {
        StorageManager manager;

        if ((manager = storageManager) != null) {
            return manager;
        }

        Context context;

        if ((context = getContext()) == null) {
            return null;
        }

        try {
            storageManager = manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        } catch (Throwable ex) {
            JalvibexLogger.e("JalvibexTrackerStorage", "Failed to get StorageManager", ex);
        }

        return manager;
    }


    /**
     * Registers one receiver for mount, unmount and removal broadcasts, delivered on workHandler
     * so the handling runs on that handler's thread rather than the main thread.
     */
    private void registerVolumeReceiver() {
        Context context;

        if ((context = getContext()) == null) {
            JalvibexLogger.w("JalvibexTrackerStorage", "registerStorageVolumeReceiver: context is null");
            return;
        }

        try {
            synchronized (lock) {
                if (volumeReceiver == null) {
                    volumeReceiver = new MediaEventReceiver(this);
                }

                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
                filter.addAction(Intent.ACTION_MEDIA_REMOVED);
                // Media broadcasts carry a file URI as their data, so without this scheme the
                // filter would not match them.
                filter.addDataScheme("file");

                // On API 33 and above the overload with flags is used so the receiver is
                // registered as not exported.
                if (Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(volumeReceiver, filter, null, workHandler, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(volumeReceiver, filter, null, workHandler);
                }
            }
        } catch (Throwable ex) {
            JalvibexLogger.e("JalvibexTrackerStorage", "Failed to register storage volume receiver", ex);
        }
    }


    /**
     * The field is cleared even when unregistering throws, so the next registerVolumeReceiver
     * creates a fresh receiver.
     */
    private void unregisterVolumeReceiver() {
        Context context;

        if ((context = getContext()) == null) {
            return;
        }

        synchronized (lock) {
            if (volumeReceiver != null) {
                try {
                    context.unregisterReceiver(volumeReceiver);
                } catch (Throwable ex) {
                    JalvibexLogger.e("JalvibexTrackerStorage", "Failed to unregister storage volume receiver", ex);
                }

                volumeReceiver = null;
            }
        }
    }


    /**
     * Any intent without a data path falls back to the full re-scan; otherwise removal goes to
     * removeVolume, while both mount and unmount go through onVolumeMounted, which re-reads the
     * affected volume.
     */
    private void onVolumeEvent(String action, @Nullable Intent intent) {
        JalvibexLogger.d("JalvibexTrackerStorage", "Storage volume event: " + action);

        if (intent == null) {
            notifyVolumeChanges();
            return;
        }

        Uri data;

        if ((data = intent.getData()) == null) {
            notifyVolumeChanges();
            return;
        }

        String path;

        if ((path = data.getPath()) == null) {
            notifyVolumeChanges();
            return;
        }

        if (Intent.ACTION_MEDIA_REMOVED.equals(action)) {
            removeVolume(path);
        } else {
            onVolumeMounted(path);
        }
    }


    /**
     * Removes at most one volume per call, under lock, and notifies listeners for it; below API 24
     * or without a StorageManager nothing is removed.
     */
    private void removeVolume(String volumePath) {
        synchronized (lock) {
            String removedVolumeId = null;

            // Picks the first tracked volume that the StorageManager no longer reports
            for (Map.Entry<String, StatFs> entry : statFsByVolume.entrySet()) {
                String volumeId = entry.getKey();

                // The reserved internal and external entries are never removed here.
                if (volumeId.equals(VOLUME_ID_INTERNAL) || volumeId.equals(VOLUME_ID_EXTERNAL)) {
                    continue;
                }

                StorageManager manager;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (manager = getStorageManager()) != null) {
                    try {
                        boolean stillExists = false;

                        for (StorageVolume vol : manager.getStorageVolumes()) {
                            if (vol.isPrimary()) {
                                continue;
                            }

                            String uuid = null;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                uuid = vol.getUuid();
                            }

                            // A volume counts as still present if any current non-primary volume
                            // has the same UUID or, from API 30, the same directory path as the
                            // tracked key.
                            if (uuid != null && volumeId.equals(uuid)) {
                                stillExists = true;
                                break;
                            }

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                File directory = vol.getDirectory();

                                if (directory != null && volumeId.equals(directory.getAbsolutePath())) {
                                    stillExists = true;
                                    break;
                                }
                            }
                        }

                        if (!stillExists) {
                            removedVolumeId = volumeId;
                            break;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }

            if (removedVolumeId != null) {
                statFsByVolume.remove(removedVolumeId);

                VolumeMetrics removed;

                if ((removed = volumeMetrics.remove(removedVolumeId)) != null) {
                    notifyVolumeRemoved(removed);
                }
            }
        }
    }


    /**
     * Runs under lock because findVolumeIdForPath writes statFsByVolume; when the path maps to no
     * known volume, it falls back to the full re-scan.
     */
    private void onVolumeMounted(String volumePath) {
        synchronized (lock) {
            String volumeId;

            if ((volumeId = findVolumeIdForPath(volumePath)) == null) {
                notifyVolumeChanges();
                return;
            }

            StatFs statFs;

            if ((statFs = statFsByVolume.get(volumeId)) == null) {
                notifyVolumeChanges();
                return;
            }

            updateVolumeStats(volumeId, statFs);
        }
    }


    /**
     * Tries the data directory, then the external storage path, then each non-primary
     * StorageManager volume, by path prefix; the first match gets a new StatFs or has its existing
     * one restatted, and is stored under its ID.
     */
    @Nullable
    private String findVolumeIdForPath(String volumePath) {
        String volumeId = null;
        StatFs statFs = null;

        try {
            String internalPath = getDataDirectoryPath();

            // Example: if the external storage path is /storage/emulated/0, an event for that path
            // fails this check and is matched in the external stage below.
            if (volumePath.startsWith(internalPath)) {
                volumeId = VOLUME_ID_INTERNAL;
                statFs = statFsByVolume.get(volumeId);

                if (statFs == null) {
                    statFs = createStatFs(internalPath);

                    if (statFs != null) {
                        statFsByVolume.put(volumeId, statFs);
                    }
                } else {
                    statFs.restat(internalPath);
                }
            }
        } catch (Throwable ignored) {
        }

        // Each later stage runs only if no StatFs was obtained so far, so a failed internal StatFs
        // lets the external check still try.
        if (statFs == null) {
            try {
                String externalPath = getExternalPath();

                if (externalPath != null && volumePath.startsWith(externalPath)) {
                    volumeId = VOLUME_ID_EXTERNAL;
                    statFs = statFsByVolume.get(volumeId);

                    if (statFs == null) {
                        statFs = createStatFs(externalPath);

                        if (statFs != null) {
                            statFsByVolume.put(volumeId, statFs);
                        }
                    } else {
                        statFs.restat(externalPath);
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        if (statFs == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                StorageManager manager;

                if ((manager = getStorageManager()) == null) {
                    return null;
                }

                for (StorageVolume volume : manager.getStorageVolumes()) {
                    if (volume.isPrimary()) {
                        continue;
                    }

                    String uuid = null;
                    String path = null;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        String rawUuid = volume.getUuid();

                        if (StringUtils.isValidUuid(rawUuid)) {
                            uuid = rawUuid;
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            File directory;

                            if ((directory = volume.getDirectory()) != null) {
                                path = directory.getAbsolutePath();
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    if (path != null && volumePath.startsWith(path)) {
                        // The key follows the same UUID-else-path rule as discoverVolumes, so an
                        // existing entry is found and restatted instead of duplicated.
                        if (uuid != null) {
                            volumeId = uuid;
                        } else {
                            volumeId = path;
                        }

                        statFs = statFsByVolume.get(volumeId);

                        if (statFs == null) {
                            statFs = createStatFs(path);

                            if (statFs != null) {
                                statFsByVolume.put(volumeId, statFs);
                            }
                        } else {
                            statFs.restat(path);
                        }

                        break;
                    }
                }
            } catch (Throwable ex) {
                JalvibexLogger.e("JalvibexTrackerStorage", "Failed to find volume for path: " + volumePath, ex);
            }
        }

        // Both an ID and a StatFs are needed; an ID whose StatFs could not be created gives null.
        return (statFs != null && volumeId != null) ? volumeId : null;
    }


    /**
     * Reads bytes from the given StatFs and sends them to the internal or the per-volume update,
     * each of which decides what to notify.
     */
    private void updateVolumeStats(String volumeId, StatFs statFs) {
        long total = getTotalBytes(statFs);
        long free = getFreeBytes(statFs);

        if (volumeId.equals(VOLUME_ID_INTERNAL)) {
            updateInternalStats(total, free);
        } else {
            updateExternalStats(volumeId, total, free);
        }
    }


    /**
     * Notifies only when free bytes changed: the free-space callback fires first, then the level
     * callback if the level also moved, which is the reverse of the order in
     * refreshStorageMetrics.
     */
    private void updateInternalStats(long total, long free) {
        long oldFreeSpace = internalMetrics.freeSpace;
        DiskMemoryLevel oldLevel = internalMetrics.memoryLevel;

        internalMetrics.totalSpace = total;
        internalMetrics.freeSpace = free;
        internalMetrics.memoryLevel = total == 0
                ? DiskMemoryLevel.Normal
                : DiskMemoryLevel.getByFreeDiskMemorySize(free);

        volumeMetrics.put(VOLUME_ID_INTERNAL, internalMetrics);

        if (oldFreeSpace != free) {
            DiskMemoryLevel newLevel = internalMetrics.memoryLevel;
            notifyFreeSpaceChanged(internalMetrics);

            if (oldLevel != newLevel) {
                notifyLevelChanged(newLevel);
            }
        }
    }


    /**
     * A volume seen for the first time is announced only through onVolumeAdded; for a known
     * volume, a free-space callback fires only if free bytes changed, so a change in total alone
     * is not reported.
     */
    private void updateExternalStats(String volumeId, long total, long free) {
        boolean isNewVolume = false;

        VolumeMetrics metric;

        if ((metric = volumeMetrics.get(volumeId)) == null) {
            isNewVolume = true;
        }

        if (metric == null) {
            metric = new VolumeMetrics(volumeId);
            volumeMetrics.put(volumeId, metric);
        }

        long oldFreeSpace = metric.freeSpace;

        metric.totalSpace = total;
        metric.freeSpace = free;
        metric.memoryLevel = total == 0
                ? DiskMemoryLevel.Normal
                : DiskMemoryLevel.getByFreeDiskMemorySize(free);

        if (isNewVolume) {
            notifyVolumeAdded(metric);
        } else if (oldFreeSpace != free) {
            notifyFreeSpaceChanged(metric);
        }
    }


    /**
     * Synchronized together with reset so start and stop cannot interleave; the initialized flag
     * turns repeat calls into no-ops, including the call from the constructor.
     */
    @Override
    public synchronized void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;

        // The returned handle is kept so reset can cancel the periodic refresh.
        scheduledTask = JalvibexHandlerWrapper.scheduleOn(workHandler, refreshTask, 0, 5000L);

        registerVolumeReceiver();
    }


    /**
     * After this, initialize can run again; the collected StatFs and metrics maps are kept and
     * reused by the next refreshes.
     */
    @Override
    public synchronized void reset(boolean cleanUpListeners) {
        if (!initialized) {
            return;
        }

        initialized = false;

        super.reset(cleanUpListeners);

        if (scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }

        unregisterVolumeReceiver();
    }


    /**
     * Live object, not a copy; its fields change on later refreshes.
     */
    @NonNull
    public VolumeMetrics getInternalStorageMetrics() {
        return internalMetrics;
    }


    /**
     * The map is copied under lock, but its values are the same live VolumeMetrics objects.
     */
    @NonNull
    public Map<String, VolumeMetrics> getAllVolumeMetrics() {
        synchronized (lock) {
            return new HashMap<>(volumeMetrics);
        }
    }


    @Nullable
    public VolumeMetrics getVolumeMetrics(@NonNull String volumeId) {
        synchronized (lock) {
            return volumeMetrics.get(volumeId);
        }
    }


    /**
     * Free-space bands for a volume; Unknown is held only until the first successful read.
     */
    public enum DiskMemoryLevel {
        Unknown("unknown"),
        Normal("normal"),
        Low("low"),
        Critical("critical");

        private final String stringValue;


        DiskMemoryLevel(String stringValue) {
            this.stringValue = stringValue;
        }


        /**
         * A null level counts as normal; Unknown, Low and Critical do not.
         */
        public static boolean isNormal(@Nullable DiskMemoryLevel level) {
            return level == DiskMemoryLevel.Normal || level == null;
        }


        /**
         * Thresholds are 31457280 bytes (30 × 1048576) and 52428800 bytes (50 × 1048576); example:
         * 41943040 bytes free is not below the first but is below the second, so Low.
         */
        public static DiskMemoryLevel getByFreeDiskMemorySize(long bytes) {
            if (bytes < 31457280L) {
                return Critical;
            }

            if (bytes < 52428800L) {
                return Low;
            }

            return Normal;
        }


        /**
         * Returns the lowercase label given to each constant, for example "critical".
         */
        @Override
        @NonNull
        public String toString() {
            return this.stringValue;
        }
    }


    public enum Units {
        BYTES,
        KB,
        MB,
        GB
    }


    /**
     * Every callback has an empty default, so implementers override only the events they need.
     */
    public interface StorageChangeListener {
        default void onStorageFreeSpaceChanged(@NonNull VolumeMetrics volume) {
        }


        default void onExternalStorageFreeSpaceChanged(@NonNull VolumeMetrics volume) {
        }


        default void onStorageFreeSpaceLevelChanged(@NonNull DiskMemoryLevel newDiskMemoryLevel) {
        }


        default void onVolumeAdded(@NonNull VolumeMetrics volume) {
        }


        default void onVolumeRemoved(@NonNull VolumeMetrics volume) {
        }
    }


    /**
     * Holds the tracker weakly; if it has been collected, events are dropped.
     */
    private static final class MediaEventReceiver extends BroadcastReceiver {
        private final WeakReference<JalvibexTrackerStorage> trackerRef;


        MediaEventReceiver(JalvibexTrackerStorage tracker) {
            trackerRef = new WeakReference<>(tracker);
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            // Broadcasts without an action are ignored, and any action outside the three handled
            // ones falls through the switch with no effect.
            if ((action = intent.getAction()) == null) {
                return;
            }

            JalvibexTrackerStorage tracker;

            if ((tracker = trackerRef.get()) == null) {
                return;
            }

            switch (action) {
                case Intent.ACTION_MEDIA_MOUNTED:
                case Intent.ACTION_MEDIA_UNMOUNTED:
                case Intent.ACTION_MEDIA_REMOVED:
                    tracker.onVolumeEvent(action, intent);
                    break;
            }
        }
    }


    /**
     * Fields are package-private so the tracker can update them in place; readers get no lock, so
     * values read across fields can come from different refreshes.
     */
    public static final class VolumeMetrics {
        private final String volumeId;
        long totalSpace;
        long freeSpace;
        DiskMemoryLevel memoryLevel = DiskMemoryLevel.Unknown;


        VolumeMetrics(String volumeId) {
            this.volumeId = volumeId;
        }


        @NonNull
        public String getVolumeId() {
            return volumeId;
        }


        public long getTotalSpace() {
            return totalSpace;
        }


        /**
         * A null unit is treated as bytes.
         */
        public double getTotalSpace(@Nullable Units units) {
            return convertBytes(totalSpace, units == null ? Units.BYTES : units);
        }


        public long getFreeSpace() {
            return freeSpace;
        }


        public double getFreeSpace(@Nullable Units units) {
            return convertBytes(freeSpace, units == null ? Units.BYTES : units);
        }


        @NonNull
        public DiskMemoryLevel getMemoryLevel() {
            return memoryLevel;
        }


        /**
         * Snapshot used by the refresh and re-scan diffs so later in-place updates do not alter
         * the copy.
         */
        @NonNull
        public VolumeMetrics duplicate() {
            VolumeMetrics copy = new VolumeMetrics(volumeId);
            copy.totalSpace = totalSpace;
            copy.freeSpace = freeSpace;
            copy.memoryLevel = memoryLevel;
            return copy;
        }


        /**
         * Binary units: 1073741824 bytes give 1.0 in GB and 1024.0 in MB.
         */
        private static double convertBytes(long bytes, Units units) {
            if (units == null) {
                return bytes;
            }

            switch (units) {
                case KB:
                    return bytes / 1024.0;
                case MB:
                    return bytes / 1.048576E06;
                case GB:
                    return bytes / 1.073741824E09;
                default:
                    return bytes;
            }
        }
    }
}
