/*
 * Collects capture entries from any thread into a bounded queue and writes them from one
 * background thread into per-part sessions. The add methods enqueue each entry and restart the
 * worker if it is gone. The worker takes entries, filters them by clock and session window, and
 * hands each to the current session, falling back to the previous one. Part switches arrive
 * through the listener registered on the parts manager, which completes and rotates the two
 * sessions under the shared lock, or, when no new part follows, closes everything, drains the
 * queue and stops the worker. Snapshot sync entries travel through the same queue, so their flush
 * happens after the entries queued before them.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.capture.JalvibexCaptureAggregator;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntry;
import com.jalvibex.library.contracts.capture.JalvibexCapturePartInfo;
import com.jalvibex.library.contracts.capture.JalvibexCapturePartSwitchReason;
import com.jalvibex.library.contracts.common.Poolable;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.serialization.binary.JalvibexBinarySerializer;
import com.jalvibex.library.shared.types.collections.HybridBlockingQueue;
import com.jalvibex.library.shared.util.TimeUtils;

import java.util.concurrent.TimeUnit;

final class CaptureAggregatorImpl implements JalvibexCaptureAggregator {
    private final JalvibexBinarySerializer serializer;
    private final HybridBlockingQueue queue;

    private final CapturePartManagerImpl partsManager;

    private volatile CaptureAggregatorSession currentSession;
    private volatile CaptureAggregatorSession previousSession;

    private volatile Thread aggregatorThread;
    private final Object lock = new Object();
    
    CaptureAggregatorImpl(CapturePartManagerImpl partsManager) {
        this.partsManager = partsManager;
        // Holds up to 256 pending entries; offer reports failure through its return value, which
        // processQueue relies on when putting an entry back.
        queue = new HybridBlockingQueue(256);

        startAggregatorThread();

        serializer = new JalvibexBinarySerializer(null);

        // Until the parts manager reports the first switch both sessions are null, so the worker
        // discards whatever is queued.
        partsManager.addPartSwitchListener(this::onPartSwitch);
    }

    @Override
    public void addEntry(@NonNull JalvibexCaptureDataEntry entry) {
        enqueueEntry(entry);
    }

    @Override
    public void addEntries(@NonNull JalvibexCaptureDataEntry[] entries) {
        for (JalvibexCaptureDataEntry entry : entries) {
            enqueueEntry(entry);
        }
    }

    @Override
    public void addEntries(@NonNull Iterable<JalvibexCaptureDataEntry> entries) {
        for (JalvibexCaptureDataEntry entry : entries) {
            enqueueEntry(entry);
        }
    }

    @Override
    public void flush() {
        // Reads the volatile field once so a concurrent part switch cannot null it between the
        // check and the call; only the current session is flushed here, while the snapshot sync
        // path flushes both.
        CaptureAggregatorSession currentSess = currentSession;
        if (currentSess != null) {
            currentSess.flush();
        }
    }

    private void enqueueEntry(JalvibexCaptureDataEntry entry) {
        queue.offer(entry);
        
        Thread thread = aggregatorThread;
        // Restarts the worker when it was never started, was interrupted by a final part switch,
        // or has ended; startAggregatorThread rechecks under the lock so racing producers start
        // only one thread.
        if (thread == null || !thread.isAlive()) {
            startAggregatorThread();
        }
    }

    private void startAggregatorThread() {
        synchronized (lock) {
            Thread currentThread = aggregatorThread;
            if (currentThread != null && currentThread.isAlive()) {
                return;
            }

            Thread thread = new Thread(this::processQueue, "BGSAggregator");
            thread.start();
            // Published after start; the lock, not this volatile write, keeps two workers from
            // being created.
            aggregatorThread = thread;
        }
    }

    /**
     * Worker loop that runs until interrupted, then recycles whatever is left in the queue. The
     * finally block is the one place a dequeued entry is recycled, and it also runs on every
     * continue, so dropped, rejected and stored entries all go back to their pool unless
     * shouldRecycle was cleared.
     */
    private void processQueue() {
        JalvibexCaptureDataEntry capturedEntry;

        // Cleared only when an entry is put back into the queue, because the queue then owns it
        // again.
        boolean shouldRecycle = true;

        while (true) {
            capturedEntry = null;

            try {
                capturedEntry = (JalvibexCaptureDataEntry) queue.take();

                if (capturedEntry instanceof CaptureDataEntrySnapshotSync) {
                    // The recycle flag is left as the previous entry set it
                    handleSnapshotSync((CaptureDataEntrySnapshotSync) capturedEntry);
                    continue;
                }
                
                // Dequeued a real entry 
                shouldRecycle = true;

                // Both sessions are read once per entry so the rest of the iteration works on one
                // consistent pair even if onPartSwitch rotates them meanwhile.
                CaptureAggregatorSession currentSess = currentSession;
                CaptureAggregatorSession previousSess = previousSession;

                if (currentSess == null && previousSess == null) {
                    // drop remaining part data
                    clearQueue();
                    shouldRecycle = true;
                    
                    // Don't exit thread, in case we get more entries - we can start another working thread
                    continue;
                }

                // Entries stamped too far ahead of the clock are dropped: at clock 10,000 ms with
                // the 3,000 ms limit, 12,999 passes and 13,000 is dropped and recycled.
                if (!isWithinFutureLimit(capturedEntry)) {
                    continue;
                }
                
                // An entry later than the completed current session's end goes back into the
                // queue, to be taken again once a later part switch installs a session whose
                // window covers it.
                if (isAfterSessionEnd(capturedEntry)) {
                    boolean inQueue = queue.offer(capturedEntry);   // return to be processed later (by another session)
                    shouldRecycle = !inQueue;               // if offer failed - we need to recycle exactly here
                    continue;
                }

                // In low memory mode entries are consumed and recycled without being stored.
                if (partsManager.isLowMemoryMode()) {
                    continue;
                }

                boolean added = false;

                if (currentSess != null) {
                    // The new current session rejects entries stamped before its start; those fall
                    // through to the previous session, which accepts them up to its own end
                    // timestamp.
                    added = currentSess.addEntry(capturedEntry);
                }

                if (!added && previousSess != null) {
                    previousSess.addEntry(capturedEntry);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag before leaving the loop, after which the remaining
                // queue is drained.
                Thread.currentThread().interrupt();
                break; // break from while 
            } catch (Throwable e) {
                // Keep the aggregator thread running on any other failure
            } finally {
                if (shouldRecycle && capturedEntry != null) { 
                    capturedEntry.recycle();
                }
            }
        }
        clearQueue();
    }

    /**
     * Answers a snapshot request: flushes both sessions, opens dataWrittenLatch even if a flush
     * throws, then blocks this worker until snapshotReadyLatch opens or 10 seconds pass, so no new
     * entries are written while the snapshot is taken. Failures are swallowed so the worker keeps
     * running.
     */
    private void handleSnapshotSync(CaptureDataEntrySnapshotSync syncEntry) {
        CaptureAggregatorSession currentSess = currentSession;
        CaptureAggregatorSession previousSess = previousSession;
        
        try {
            try {
                // Flush current & previous (if available)
                if (currentSess != null) {
                    currentSess.flush();
                }

                if (previousSess != null) {
                    previousSess.flush();
                }
            } finally {
                // Signal that the data is written
                syncEntry.dataWrittenLatch.countDown();

                // Wait until the snapshot is ready
                syncEntry.snapshotReadyLatch.await(CaptureConstants.SNAPSHOT_SYNC_TIMEOUT_SEC, TimeUnit.SECONDS);
            }
        } catch (Throwable e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * An end timestamp of 0 means the current session is not completed yet, so no entry counts as
     * late; the previous session's end is not consulted.
     */
    private boolean isAfterSessionEnd(JalvibexCaptureDataEntry entry) {
        CaptureAggregatorSession currentSess = currentSession;

        if (currentSess != null) {
            long sessionEndTimestamp = currentSess.getEndTimestamp();
            return sessionEndTimestamp != 0 && entry.getTimestamp() > sessionEndTimestamp;
        }
        
        return false;
    }

    private static boolean isWithinFutureLimit(JalvibexCaptureDataEntry entry) {
        return entry.getTimestamp() < TimeUtils.monotonicWallTimeMillis() + CaptureConstants.CAPTURE_FUTURE_ENTRY_TIMESTAMP_DIFF_LIMIT_MS;
    }

    /**
     * Under the lock, closes the old previous session, completes the current one at the old part's
     * end and makes it the previous session, then opens a fresh session for the new part. The
     * completed session keeps accepting late entries up to its end until the next switch closes
     * it.
     */
    private void onPartSwitch(JalvibexCapturePartSwitchReason switchReason,
                             JalvibexCapturePartInfo oldPart,
                             JalvibexCapturePartInfo newPart) {
        long oldPartEndTimestamp;

        if (oldPart != null) {
            oldPartEndTimestamp = oldPart.getEndTimestamp();
        } else {
            // Without an old part the current clock reading becomes the cut-off for both sessions.
            oldPartEndTimestamp = TimeUtils.monotonicWallTimeMillis();
        }

        synchronized (lock) {
            CaptureAggregatorSession curSession = currentSession;
            CaptureAggregatorSession prevSession = previousSession;

            if (prevSession != null) {
                closeSession(prevSession, oldPartEndTimestamp);
                previousSession = null;
            }

            if (curSession != null) {
                curSession.complete(oldPartEndTimestamp);
            }

            // No new part means capture stopped: sessions are closed, pending entries recycled and
            // the worker interrupted; a later addEntry starts a worker that discards entries while
            // no session exists.
            if (newPart == null) {
                closeSession(curSession, oldPartEndTimestamp);
                clearQueue();
                previousSession = null;
                currentSession = null;

                Thread thread = aggregatorThread;
                if (thread != null) {
                    thread.interrupt();
                    aggregatorThread = null;
                }
            } else {
                previousSession = curSession;
                currentSession = null;   // make sure 'current' empty not old dead-ended session
                currentSession = new CaptureAggregatorSession(newPart, serializer, partsManager, null);
            }
        }
    }

    /**
     * Close failures are logged and swallowed so a part switch still finishes rotating the
     * sessions.
     */
    private void closeSession(CaptureAggregatorSession session, long timestamp) {
        try {
            if (session != null) {
                session.close(timestamp);
            }
        } catch (Throwable error) {
            JalvibexLogger.e("CaptureAggregatorImpl", "Failed to close session", error);
        }
    }

    private void clearQueue() {
        // Clear remaining entries from the queue and recycle all pending entries
        queue.clear((HybridBlockingQueue.DrainConsumer<JalvibexCaptureDataEntry>) Poolable::recycle);
    }
}
