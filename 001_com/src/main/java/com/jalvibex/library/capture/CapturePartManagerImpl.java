/*
 * Keeps capture data as a rolling series of numbered parts, each a directory inside a generation
 * folder with its own meta file. A repeating tick on the given handler closes the current part,
 * opens and lays out the next one, notifies switch listeners, then retires parts that fell out of
 * the retention window and deletes their directories on the storage thread. A second timer on the
 * storage handler keeps the open part's meta timestamp fresh. start must run first; it may restore
 * a persisted session and registers for disk level changes. stop completes the open part and
 * closes the session. Switching, snapshots and generation cleanup are serialized by syncLock plus
 * the write lock.
 */
package com.jalvibex.library.capture;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.contracts.capture.JalvibexCapturePartInfo;
import com.jalvibex.library.contracts.capture.JalvibexCapturePartManager;
import com.jalvibex.library.contracts.capture.JalvibexCapturePartManagerSession;
import com.jalvibex.library.contracts.capture.JalvibexCapturePartSwitchEventListener;
import com.jalvibex.library.contracts.capture.JalvibexCapturePartSwitchReason;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.threading.JalvibexHandlers;
import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage;
import com.jalvibex.library.shared.util.FileUtils;
import com.jalvibex.library.shared.util.FilenameUtils;
import com.jalvibex.library.shared.util.StringUtils;
import com.jalvibex.library.shared.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class CapturePartManagerImpl implements JalvibexCapturePartManager {

    /**
     * Handler that runs the periodic tick and the first part switch posted from start and from
     * asynchronous generation switches.
     */
    private final Handler handler;
    /**
     * Parts retired from the session whose directories still need deleting; filled under syncLock
     * and drained on the storage thread, and unbounded so offer always succeeds.
     */
    private final BlockingQueue pendingDeletions;

    /**
     * A copy-on-write set lets listeners be added or removed while notifyPartSwitched is
     * iterating; each notification sees the set as it was when iteration began.
     */
    private final CopyOnWriteArraySet partSwitchListeners = new CopyOnWriteArraySet<>();

    /**
     * syncLock serializes switching, start, stop, snapshots and generation changes. The write lock
     * is only taken while syncLock is held, and its reentrancy lets a synchronous switchGeneration
     * reach retireExpiredParts, which locks it again.
     */
    private final Object syncLock = new Object();
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    /**
     * Volatile so the unlocked early checks in start and switchGeneration see the value written by
     * another thread.
     */
    private volatile boolean started = false;

    /**
     * Volatile because it is read without a lock by getCurrentPart, the storage-thread meta
     * refresh, disk level callbacks and hasCurrentPartPassedMinDuration.
     */
    private volatile CapturePartInfoImpl currentPart;

    /**
     * Part list of the current generation; replaced in switchGeneration and set to null by stop.
     */
    private CapturePartManagerSessionImpl session;
    /**
     * Compared with the current part's generation in switchPart to decide whether numbering
     * restarts at 1.
     */
    private long currentGeneration = 0;

    private OptionsContainer options;

    /**
     * Non-null only while the corresponding timer is scheduled; stop relies on tickTask being
     * non-null to know that parts were running.
     */
    private JalvibexHandlerWrapper.ScheduledTask tickTask;
    private JalvibexHandlerWrapper.ScheduledTask metaTask;

    /**
     * Mirrors whether the latest disk level was Low or Critical; new parts opened while it is set
     * are marked truncated.
     */
    private volatile boolean lowMemoryMode = false;
    /**
     * Set when disk space drops and left set after recovery until retireExpiredParts finds no
     * truncated part left in the session.
     */
    private volatile boolean lowMemoryPending = false;

    /**
     * Registered in start and removed in stop; forwards every level change to onDiskLevelChanged.
     */
    private final JalvibexTrackerStorage.StorageChangeListener storageListener =
            new JalvibexTrackerStorage.StorageChangeListener() {
                @Override
                public void onStorageFreeSpaceLevelChanged(
                        @NonNull JalvibexTrackerStorage.DiskMemoryLevel newDiskMemoryLevel) {
                    onDiskLevelChanged(newDiskMemoryLevel);
                }
            };

    /**
     * Nothing is scheduled or created here; timers, session and listener registration start in
     * start.
     */
    CapturePartManagerImpl(Handler handler) {
        this.handler = handler;
        pendingDeletions = new LinkedBlockingQueue<>();
    }

    /**
     * Clearing the references makes this safe to repeat and is what lets stop tell whether ticks
     * were active.
     */
    private void cancelScheduledTasks() {
        if (metaTask != null) {
            metaTask.cancel();
            metaTask = null;
        }
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
    }

    /**
     * Cancelling first guarantees only one pair of timers; the first tick fires one part duration
     * after scheduling, then once per duration.
     */
    private void scheduleTasks() {
        cancelScheduledTasks();

        tickTask = JalvibexHandlerWrapper.scheduleOn(handler, tickRunnable,
                CaptureConstants.CAPTURE_PART_DURATION_MS, CaptureConstants.CAPTURE_PART_DURATION_MS);

        metaTask = JalvibexHandlerWrapper.scheduleOn(JalvibexHandlers.getStorage(), metaRefreshRunnable,
                CaptureConstants.CAPTURE_ACTIVITY_TIMESTAMP_INTERVAL_MS, CaptureConstants.CAPTURE_ACTIVITY_TIMESTAMP_INTERVAL_MS);
    }

    private final Runnable tickRunnable = this::onTick;

    private final Runnable metaRefreshRunnable = this::refreshMetaTimestamp;

    /**
     * Reads the volatile field once so a concurrent switch cannot change the part between the null
     * check and the update.
     */
    private void refreshMetaTimestamp() {
        CapturePartInfoImpl part = currentPart;
        if (part != null) {
            part.updateMetaFileTimestamp(TimeUtils.monotonicWallTimeMillis());
        }

    }

    /**
     * A zero timestamp makes switchPart use the current time.
     */
    private void onTick() {
        switchPart(0, JalvibexCapturePartSwitchReason.Tick);
    }

    /**
     * Closes the current part at one millisecond before the switch so ranges never overlap: a
     * switch at 10000 ends the previous part at 9999 and starts the next at 10000. Numbering
     * continues from the previous part (number 3 becomes 4) unless there is no current part or it
     * belongs to another generation, in which case it restarts at 1.
     */
    private void switchPart(long switchTimestamp, JalvibexCapturePartSwitchReason reason) {
        synchronized (syncLock) {
            if (switchTimestamp <= 0) {
                switchTimestamp = TimeUtils.monotonicWallTimeMillis();
            }
            long endTimestamp = switchTimestamp - 1;
            boolean generationSwitched = currentPart == null || currentPart.getGeneration() != currentGeneration;
            CapturePartInfoImpl prevPart = currentPart;
            int nextNumber = generationSwitched ? 1 : prevPart.getNumber() + 1;

            if (prevPart != null) {
                // The previous part is completed even after a generation change; its meta goes to
                // its own generation folder because the directory is derived from the part's
                // generation.
                completePart(prevPart, endTimestamp);
            }

            CapturePartInfoImpl nextPart = new CapturePartInfoImpl(currentGeneration, nextNumber,
                    switchTimestamp);

            CapturePartManagerSessionImpl currentSession = session;
            if (currentSession != null) {
                // Without a session, after stop, the part still becomes current but is not tracked
                // for retention or snapshots.
                currentSession.parts.add(nextPart);
            } else {
                JalvibexLogger.w("JalvibexCapturePartsManager", "No current session in tick method!");
            }

            // Layout failure is only logged; the part still becomes current and listeners are
            // still notified.
            if (!createPartLayout(nextPart)) {
                JalvibexLogger.w("JalvibexCapturePartsManager", "Failed to create part file system layout");
            }

            currentPart = nextPart;

            if (lowMemoryMode) {
                nextPart.setDataTruncated(true);
            }

            // Listeners run on the switching thread while syncLock is held, so a slow listener
            // delays every other switch, snapshot and stop.
            notifyPartSwitched(reason, prevPart, nextPart);

            // Retention is measured from the new part's start time.
            retireExpiredParts(switchTimestamp);
        }
    }

    /**
     * prevPart is null on the very first switch and nextPart is null for the Stop notification.
     */
    private void notifyPartSwitched(JalvibexCapturePartSwitchReason reason,
                                    JalvibexCapturePartInfo prevPart, JalvibexCapturePartInfo nextPart) {
        Iterator switchListenersIterator = partSwitchListeners.iterator();
        while (switchListenersIterator.hasNext()) {
            ((JalvibexCapturePartSwitchEventListener)switchListenersIterator.next()).onPartSwitched(reason, prevPart, nextPart);
        }
    }

    /**
     * Returns the covered time range as {start, end}, or null when there are no parts to copy. The
     * part list is resolved before the locks are taken.
     */
    private long[] takeSnapshot(CaptureDataEntrySnapshotSync syncEntry,
                                JalvibexCapturePartManagerSession session, String snapshotId, String toPath,
                                boolean isTerminating) {
        List<JalvibexCapturePartInfo> parts = resolveParts(session);
        if (parts.isEmpty()) {
            return null;
        }

        synchronized (syncLock) {
            writeLock.lock();
            try {
                // The tick and meta tasks stay cancelled while the snapshot runs, so the part list
                // and current part do not change underneath it. The finally block reschedules them
                // on every exit while the manager is started, except after the terminating moving
                // path.
                cancelScheduledTasks();

                // The moving path returns straight away, and the finally block does not reschedule
                // timers for a terminating snapshot.
                if (isTerminating) {
                    return snapshotByMoving(session, snapshotId);
                }

                // Parts that closed before the retention window are skipped. With 60 s retention
                // and now 100000, retentionStart is 40000: a part ending at 39999 is skipped, one
                // ending at 40000 is kept, and open parts (end 0) are always kept.
                long currentTimestamp = TimeUtils.monotonicWallTimeMillis();
                long retentionMs = retentionSeconds() * TimeUtils.MILLISECONDS_IN_SECOND;
                long retentionStart = currentTimestamp - retentionMs;
                long firstPartStartTimestamp = 0;

                List<String> sourceFolders = new ArrayList<>(parts.size() + 1);

                JalvibexCapturePartInfo lastIncludedPart = null;
                for (JalvibexCapturePartInfo part : parts) {
                    long partEndTs = part.getEndTimestamp();
                    if (partEndTs > 0 && partEndTs < retentionStart) {
                        continue;
                    }

                    // The first part kept in list order supplies the start of the reported range.
                    if (firstPartStartTimestamp == 0) {
                        firstPartStartTimestamp = part.getStartTimestamp();
                    }

                    sourceFolders.add(getPartDirectory(part));
                    lastIncludedPart = part;
                }

                // An open last part gets an end so the snapshot range is closed; the
                // implementation class derives it through its meta file, any other part simply
                // takes the current time.
                if (lastIncludedPart != null && lastIncludedPart.getEndTimestamp() == 0) {
                    if (lastIncludedPart instanceof CapturePartInfoImpl) {
                        ((CapturePartInfoImpl)lastIncludedPart).fillEndTimestampFromMetaFile(currentTimestamp);
                    } else {
                        lastIncludedPart.setEndTimestamp(currentTimestamp);
                    }
                }

                // When no part falls inside the window the range collapses to the current time.
                if (firstPartStartTimestamp == 0) {
                    firstPartStartTimestamp = currentTimestamp;
                }

                // Waits up to the sync timeout for the writer to signal that data is flushed; a
                // timeout or interruption is ignored and the snapshot goes ahead.
                try {
                    syncEntry.dataWrittenLatch.await(CaptureConstants.SNAPSHOT_SYNC_TIMEOUT_SEC, TimeUnit.SECONDS);
                } catch (Throwable ignored) { }

                // Parts are appended in time order, so reversing hands the folders to
                // createSnapshot from the newest included part to the oldest.
                Collections.reverse(sourceFolders);

                // A failed copy is only logged; the computed range is still returned.
                try {
                    CaptureFileStorage.getInstance().createSnapshot(syncEntry,
                            2, snapshotId,
                            sourceFolders, toPath);
                } catch (Throwable e) {
                    JalvibexLogger.e("JalvibexCapturePartsManager",
                            "Failed to create capture data snapshot", e);
                }

                return new long[] { firstPartStartTimestamp, currentTimestamp };
            } finally {
                // Rescheduling restarts both timers, so the next tick comes a full part duration
                // after the snapshot rather than at the old cadence.
                if (started && !isTerminating) {
                    scheduleTasks();
                }
                writeLock.unlock();
            }
        }
    }

    /**
     * Moves the whole generation's files under the snapshot id instead of copying them. The range
     * runs from the first part's start to the last part's end, or to now if that part is still
     * open. The generation comes from the first part only. On success the resolved part list is
     * cleared; a failed or throwing move returns null.
     */
    private long[] snapshotByMoving(JalvibexCapturePartManagerSession session, String snapshotId) {
        List<JalvibexCapturePartInfo> parts = resolveParts(session);
        if (parts.isEmpty()) {
            return null;
        }

        JalvibexCapturePartInfo first = parts.get(0);
        JalvibexCapturePartInfo last = parts.get(parts.size() - 1);

        long startTimestamp = first.getStartTimestamp();
        long endTimestamp = last.getEndTimestamp();
        if (endTimestamp == 0) {
            endTimestamp = TimeUtils.monotonicWallTimeMillis();
        }

        long generation = first.getGeneration();
        try {
            boolean moved = CaptureFileStorage.getInstance().createSnapshotByMoving(generation, snapshotId);
            if (!moved) {
                return null;
            }

            parts.clear();
            return new long[] { startTimestamp, endTimestamp };
        } catch (Throwable t) {
            JalvibexLogger.e("JalvibexCapturePartsManager", "Failed to create capture data snapshot", t);
            return null;
        }
    }

    /**
     * The end is clamped to the start, so a part started at 5000 and closed with 4999 ends at
     * 5000. The meta file is rewritten even when the part was already complete.
     */
    private void completePart(CapturePartInfoImpl part, long endTimestamp) {
        if (part == null){
            JalvibexLogger.w("JalvibexCapturePartsManager", "No part to complete. Part is null");
            return;
        }

        if (part.getEndTimestamp() != 0) {
            JalvibexLogger.w("JalvibexCapturePartsManager", "Part already completed");
        } else {
            part.setEndTimestamp(Math.max(endTimestamp, part.getStartTimestamp()));
        }
        writePartMeta(part);
    }

    /**
     * The meta path is the part directory plus a file named from the part number; the file is
     * overwritten. Returns false when the path cannot be built or the write throws.
     */
    private boolean writePartMeta(CapturePartInfoImpl part) {
        String partDirectory = getPartDirectory(part);
        String partMetaPath = FilenameUtils.concat(partDirectory,
                CaptureFileStorage.getPartMetaFileName(part.getNumber()));

        if (partMetaPath != null) {
            File partMetaFile = new File(partMetaPath);
            try {
                FileUtils.writeByteArrayToFile(partMetaFile, part.toByteArray(), false);
                return true;
            } catch (Exception e) {
                JalvibexLogger.e("JalvibexCapturePartsManager", "Failed to dump part meta data", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Deletion is posted to the storage thread so directory removal does not run while syncLock is
     * held.
     */
    private void scheduleCleanup() {
        JalvibexHandlerWrapper.runOnStorageThread(deletionRunnable);
    }

    /**
     * Drains the queue until empty; a part whose directory cannot be resolved or deleted is
     * dropped and not retried.
     */
    private void deletePendingParts() {
        JalvibexCapturePartInfo part;
        while ((part = (JalvibexCapturePartInfo) pendingDeletions.poll()) != null) {
            String partDirectory = getPartDirectory(part);
            if (partDirectory == null) {
                continue;
            }

            File partDirectoryFile = new File(partDirectory);
            try {
                FileUtils.deleteDirectory(partDirectoryFile);
            } catch (Throwable t) {
                JalvibexLogger.e("JalvibexCapturePartsManager", "Failed to remove part directory", t);
            }
        }
    }

    private final Runnable deletionRunnable = this::deletePendingParts;

    /**
     * Removes only the oldest run of expired parts, stopping at the first part still inside the
     * window. One extra second of slack is subtracted: with 60 s retention and a next start of
     * 100000, retentionStart is 39000.
     */
    private void retireExpiredParts(long nextPartStartTimestamp) {
        synchronized (syncLock) {
            writeLock.lock();
            try {
                CapturePartManagerSessionImpl currentSession = session;
                if (currentSession != null) {
                    long retentionSeconds = retentionSeconds();
                    long retentionStart = nextPartStartTimestamp - retentionSeconds * TimeUtils.MILLISECONDS_IN_SECOND - TimeUtils.MILLISECONDS_IN_SECOND;
                    while (!currentSession.parts.isEmpty()) {
                        CapturePartInfoImpl part = (CapturePartInfoImpl) currentSession.parts.get(0);
                        long partEndTimestamp = part.getEndTimestamp();
                        // An open part that already has a successor gets its stored end set just
                        // before the successor starts; the local end used for the expiry test
                        // below stays 0 and is estimated instead.
                        if (partEndTimestamp == 0 && currentSession.parts.size() > 1) {
                            CapturePartInfoImpl nextPart = (CapturePartInfoImpl) currentSession.parts.get(1);
                            if (nextPart != null) {
                                part.setEndTimestamp(nextPart.getStartTimestamp() - 1);
                            }
                        }

                        long startTimestamp = part.getStartTimestamp();
                        // An end of zero or less is estimated as one part duration after the
                        // start.
                        if (partEndTimestamp <= 0) {
                            partEndTimestamp = startTimestamp + CaptureConstants.CAPTURE_PART_DURATION_MS;
                        }
                        if (partEndTimestamp < retentionStart) {
                            currentSession.parts.remove(0);
                            pendingDeletions.offer(part);
                        } else {
                            break;
                        }
                    }

                    if (!pendingDeletions.isEmpty()) {
                        scheduleCleanup();
                    }

                    // The pending low-memory flag can only clear once disk space has recovered.
                    if (lowMemoryPending && !lowMemoryMode) {
                        clearPendingLowMemory(currentSession);
                    }
                } else {
                    JalvibexLogger.w("JalvibexCapturePartsManager", "No current session!");
                }
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Returns at the first truncated part, leaving the flag set; only a session with no truncated
     * part clears it.
     */
    private void clearPendingLowMemory(CapturePartManagerSessionImpl currentSession) {
        for (int i = 0, n = currentSession.parts.size(); i < n; ++i) {
            CapturePartInfoImpl part = (CapturePartInfoImpl) currentSession.parts.get(i);
            if (part.isDataTruncated()) {
                return;
            }
        }
        lowMemoryPending = false;
    }

    /**
     * Returns null when nothing was persisted for the generation or the loaded list is empty, so
     * start falls back to a fresh session.
     */
    private CapturePartManagerSessionImpl restoreSession(long generation, long interruptedTimestamp) {
        CaptureFileStorage fileStorage = CaptureFileStorage.getInstance();
        String partsFolderPath = fileStorage.getPartsFolderPath(generation);
        CapturePartManagerSessionImpl parts = CapturePartManagerSessionImpl.loadFromPath(partsFolderPath);
        if (parts != null && !parts.parts.isEmpty()) {
            completeOpenParts(parts, interruptedTimestamp);
            return parts;
        } else {
            return null;
        }
    }

    /**
     * Every open part except the last ends one millisecond before its successor starts, clamped to
     * its own start; a part starting at 1000 followed by one at 2000 ends at 1999. The open last
     * part goes to completeLastPart.
     */
    private void completeOpenParts(CapturePartManagerSessionImpl parts, long interruptedTimestamp) {
        for (int i = 0; i < parts.parts.size(); i++) {
            CapturePartInfoImpl part = (CapturePartInfoImpl) parts.parts.get(i);
            if (part.getEndTimestamp() == 0) {
                if (i < parts.parts.size() - 1) {
                    part.setEndTimestamp(Math.max(((CapturePartInfoImpl) parts.parts.get(i + 1)).getStartTimestamp() - 1,
                            part.getStartTimestamp()));
                    writePartMeta(part);
                } else {
                    File partDirectory = new File(getPartDirectory(part));
                    completeLastPart(partDirectory, part, interruptedTimestamp);
                }
            }
        }
    }

    /**
     * The end is the given exit timestamp when non-zero, otherwise the last modification time of
     * the part's files.
     */
    private void completeLastPart(File partDirectory, CapturePartInfoImpl part, long interruptedTimestamp) {
        long lastModifiedTime;
        if (interruptedTimestamp != 0) {
            lastModifiedTime = interruptedTimestamp;
        } else {
            lastModifiedTime = CaptureFileStorage.getInstance().getLastModifiedTimeForPart(part.getGeneration(), part.getNumber());
        }

        if (lastModifiedTime <= part.getStartTimestamp()) {
            // No end after the start: consider the part 1 second long
            long now = TimeUtils.monotonicWallTimeMillis();
            // The fallback end is the earlier of one part duration after the start and one
            // millisecond before now.
            lastModifiedTime = Math.min(part.getStartTimestamp() + CaptureConstants.CAPTURE_PART_DURATION_MS, now - 1);
        }
        part.setEndTimestamp(lastModifiedTime);
        writePartMeta(part);
    }

    /**
     * The configured duration option is read on each call; before start, with no options, the
     * default applies.
     */
    private long retentionSeconds() {
        if (options != null) {
            return options.getOption("com.jalvibex.option.config.duration", Integer.valueOf(CaptureConstants.CAPTURE_MAX_DEFAULT_DURATION_SEC)).intValue();
        }
        return CaptureConstants.CAPTURE_MAX_DEFAULT_DURATION_SEC;
    }

    /**
     * An explicit session wins, then the current session, then an empty immutable list.
     */
    private List<JalvibexCapturePartInfo> resolveParts(JalvibexCapturePartManagerSession session) {
        if (session != null) {
            return (List<JalvibexCapturePartInfo>) session.getParts();
        } else {
            if (this.session == null) {
                return Collections.emptyList();
            } else {
                return (List<JalvibexCapturePartInfo>) this.session.getParts();
            }
        }
    }

    /**
     * Reads a persisted part list from any directory; returns null when loading fails and the
     * parts in stored order otherwise.
     */
    @Nullable
    public static JalvibexCapturePartInfo[] getPartsFromDirectory(@NonNull String fullPathToParts) {
        CapturePartManagerSessionImpl parts = CapturePartManagerSessionImpl.loadFromPath(fullPathToParts);
        if (parts == null) {
            return null;
        }

        return parts.parts.toArray(new JalvibexCapturePartInfo[0]);
    }

    /**
     * Low or Critical turns low-memory mode on, sets the pending flag and marks the open part
     * truncated. Any other level only turns the mode off; the pending flag is cleared later by
     * retireExpiredParts.
     */
    private void onDiskLevelChanged(JalvibexTrackerStorage.DiskMemoryLevel level) {
        boolean lowMemory = level == JalvibexTrackerStorage.DiskMemoryLevel.Low
                || level == JalvibexTrackerStorage.DiskMemoryLevel.Critical;

        lowMemoryMode = lowMemory;

        if (lowMemory) {
            lowMemoryPending = true;
            CapturePartInfoImpl p = currentPart;
            if (p != null) {
                p.setDataTruncated(true);
            }
        }
    }

    /**
     * Checks started twice, without and then with syncLock, so concurrent calls start only once.
     * For a continuation the stored session is restored and its last part becomes current, so the
     * first switch closes it and continues its numbering: restored parts 1 to 4 lead to part 5.
     * The exit timestamp is used to close that restored last part. The first switch is posted to
     * the handler rather than run inline, and the timers are scheduled after it is posted.
     */
    public void start(OptionsContainer options, long startTimestamp, long generation, boolean isContinuation, long exitTimestamp) {
        if (started) {
            return;
        }

        synchronized (syncLock) {
            if (started) {
                return;
            }

            this.options = options;

            lowMemoryPending = false;
            JalvibexTrackerStorage storage = JalvibexTrackerStorage.getInstance();
            // The current disk level is applied before listening so the first part already
            // reflects low space.
            onDiskLevelChanged(storage.getInternalStorageMetrics().getMemoryLevel());
            storage.addListener(storageListener);

            currentGeneration = generation;

            CapturePartManagerSessionImpl currentSession = null;
            if (isContinuation) {
                currentSession = restoreSession(generation, exitTimestamp);
            }

            if (currentSession == null) {
                currentSession = new CapturePartManagerSessionImpl(generation);
            }

            session = currentSession;

            if (!currentSession.parts.isEmpty()) {
                int lastPartIndex = currentSession.parts.size() - 1;
                currentPart = (CapturePartInfoImpl) currentSession.parts.get(lastPartIndex);
            }

            started = true;

            long tickSwitchTimestamp = startTimestamp;
            JalvibexHandlerWrapper.runOn(handler, () -> switchPart(tickSwitchTimestamp,
                    JalvibexCapturePartSwitchReason.Start));

            scheduleTasks();
        }
    }

    /**
     * Not guarded by started. Only while the tick timer exists is the current part completed and
     * the Stop notification sent, so a second stop skips both. currentPart is left in place after
     * the session is closed.
     */
    public void stop(long stopTimestamp) {
        synchronized (syncLock) {
            JalvibexTrackerStorage.getInstance().removeListener(storageListener);

            if (metaTask != null) {
                metaTask.cancel();
                metaTask = null;
            }

            if (tickTask != null) {
                tickTask.cancel();
                tickTask = null;
                if (stopTimestamp <= 0) {
                    stopTimestamp = TimeUtils.monotonicWallTimeMillis();
                }
                completePart(currentPart, stopTimestamp);

                notifyPartSwitched(JalvibexCapturePartSwitchReason.Stop, currentPart, null);
            }

            started = false;
            CapturePartManagerSessionImpl currentSession = session;
            if (currentSession != null) {
                currentSession.close();
                session = null;
            }
        }
    }

    /**
     * The old session is closed, not retired, so its part directories stay on disk until a
     * generation cleanup removes them. The timers restart from now, and the switch either runs on
     * the caller's thread with both locks held or is posted to the handler.
     */
    public void switchGeneration(long newGeneration, long timestamp, boolean synchronous) {
        if (!started) {
            return;
        }

        synchronized (syncLock) {
            writeLock.lock();
            try {
                cancelScheduledTasks();

                currentGeneration = newGeneration;

                CapturePartManagerSessionImpl currentSession = session;
                if (currentSession != null) {
                    currentSession.close();
                }

                session = new CapturePartManagerSessionImpl(newGeneration);

                scheduleTasks();

                if (synchronous) {
                    switchPart(timestamp, JalvibexCapturePartSwitchReason.GenerationSwitch);
                } else {
                    JalvibexHandlerWrapper.runOn(handler, () -> switchPart(timestamp,
                            JalvibexCapturePartSwitchReason.GenerationSwitch));
                }
            } finally {
                writeLock.unlock();
            }
        }
    }

    @Override
    @Nullable
    public JalvibexCapturePartInfo getCurrentPart() {
        return currentPart;
    }

    /**
     * False without a current part; otherwise true once the part has run at least the minimum
     * switch duration.
     */
    public boolean hasCurrentPartPassedMinDuration() {
        JalvibexCapturePartInfo part = currentPart;
        if (part == null) {
            return false;
        }

        long now = TimeUtils.monotonicWallTimeMillis();
        return now - part.getStartTimestamp() >= CaptureConstants.CAPTURE_PART_MIN_DURATION_TO_SWITCH_MS;
    }

    @Override
    public void addPartSwitchListener(@NonNull JalvibexCapturePartSwitchEventListener listener) {
        partSwitchListeners.add(listener);
    }

    @Override
    public void removePartSwitchListener(@NonNull JalvibexCapturePartSwitchEventListener listener) {
        partSwitchListeners.remove(listener);
    }

    /**
     * The ready latch is counted down in finally so threads waiting on the snapshot are released
     * even on a null result or an exception.
     */
    @Nullable
    public long[] createSnapshot(@NonNull CaptureDataEntrySnapshotSync syncEntry,
                                 @Nullable JalvibexCapturePartManagerSession session,
                                 @NonNull String snapshotId,
                                 @NonNull String toPath, boolean isTerminating) {
        try {
            return takeSnapshot(syncEntry, session, snapshotId, toPath, isTerminating);
        } finally {
            syncEntry.snapshotReadyLatch.countDown();
        }
    }

    /**
     * Creates the directory only when it is missing, then writes the initial meta file; returns
     * false if either step fails.
     */
    boolean createPartLayout(CapturePartInfoImpl part) {
        String partDirectory = getPartDirectory(part);
        if (partDirectory == null) {
            JalvibexLogger.w("JalvibexCapturePartsManager", "Failed to construct part path");
            return false;
        }

        File partDirectoryFile = new File(partDirectory);
        if (!partDirectoryFile.isDirectory() && !partDirectoryFile.mkdirs()) {
            JalvibexLogger.w("JalvibexCapturePartsManager", "Failed to create generation directory");
            return false;
        }

        return writePartMeta(part);
    }

    /**
     * Deletes the whole generation folder on the storage thread while holding both locks, so it
     * cannot interleave with switching or snapshots.
     */
    public void removeGenerationFiles(long generation) {
        JalvibexHandlerWrapper.runOnStorageThread(() -> {
            synchronized (syncLock) {
                writeLock.lock();
                try {
                    CaptureFileStorage fileStorage = CaptureFileStorage.getInstance();
                    String generationFolderPath = fileStorage.getGenerationFolderPath(generation);
                    File generationDirectory = new File(generationFolderPath);
                    if (generationDirectory.exists()) {
                        try {
                            FileUtils.deleteDirectory(generationDirectory);
                        } catch (Exception e) {
                            JalvibexLogger.e("JalvibexCapturePartsManager", "Failed to remove generation directory", e);
                        }
                    }
                } finally {
                    writeLock.unlock();
                }
            }
        });
    }

    public void removeOtherGenerationsFiles(long currentGeneration) {
        JalvibexHandlerWrapper.runOnStorageThread(() -> removeStaleGenerations(currentGeneration));
    }

    public void removeOtherGenerationsFilesSync(long currentGeneration) {
        removeStaleGenerations(currentGeneration);
    }

    /**
     * Active generations are fetched before the locks are taken. Only subfolders whose names parse
     * as numbers below currentGeneration and are not active are deleted; with current 7 and active
     * {5}, folders 3, 5, 7, 8 and tmp leave only 3 deleted. A missing generations folder makes
     * listFiles return null and nothing happens.
     */
    void removeStaleGenerations(long currentGeneration) {
        Set activeGenerations = JalvibexCaptureCoordinator.getInstance().getActiveGenerations();
        synchronized (syncLock) {
            writeLock.lock();
            try {
                CaptureFileStorage fileStorage = CaptureFileStorage.getInstance();
                String captureGenerationsFolder = fileStorage.getCaptureGenerationsFolder();
                File[] generations = new File(captureGenerationsFolder).listFiles(File::isDirectory);
                if (generations != null) {
                    for (File gen : generations) {
                        String name = gen.getName();
                        if (StringUtils.isNullOrEmpty(name)) {
                            continue;
                        }
                        long generationNumber;
                        try {
                            generationNumber = Long.parseLong(name);
                        } catch (Throwable t) {
                            JalvibexLogger.e("JalvibexCapturePartsManager", "Failed to parse generation name as number: " + name, t);
                            continue;
                        }

                        if (generationNumber < currentGeneration && !activeGenerations.contains(Long.valueOf(generationNumber))) {
                            try {
                                FileUtils.deleteDirectory(gen);
                            } catch (Throwable t) {
                                JalvibexLogger.e("JalvibexCapturePartsManager", "Failed to remove generation directory", t);
                            }
                        }
                    }
                }
            } finally {
                writeLock.unlock();
            }
        }
    }

    /**
     * Joins the generation's parts folder with a folder name derived from the part number; callers
     * check the result for null before use.
     */
    @Override
    @Nullable
    public String getPartDirectory(@NonNull JalvibexCapturePartInfo part) {
        CaptureFileStorage fileStorage = CaptureFileStorage.getInstance();
        return FilenameUtils.concat(fileStorage.getPartsFolderPath(part.getGeneration()),
                CaptureFileStorage.getPartFolderBaseName(part.getNumber()));
    }

    boolean isLowMemoryMode() {
        return lowMemoryMode;
    }

    boolean isLowMemoryPending() {
        return lowMemoryPending;
    }
}
