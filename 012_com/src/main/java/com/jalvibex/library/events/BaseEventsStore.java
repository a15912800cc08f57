/*
 * Base for event stores that buffer events and write them to a file on the shared storage worker.
 * mAreEventsCopied gates submitWriteEventsTask, so only one write task is queued until the flag is
 * set true again elsewhere. mMaxTimestamp, once set, makes isActual reject newer events.
 * Subclasses use closeFileInternal and waitForCloseFileFuture to close the stream and to block on
 * an asynchronous close.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.LogWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.Future;

abstract class BaseEventsStore {
    protected final Object mEventsSyncObject = new Object();
    protected volatile boolean mAreEventsCopied = true;
    /**
     * A 4-byte buffer, marked at position 0 in the constructor so that reset() returns it to the
     * start.
     */
    protected final ByteBuffer mWorkerThreadBuffer = ByteBuffer.allocate(4);
    protected volatile String mEventsFilePath;
    protected OutputStream mOutputStream;
    protected volatile Future mCloseFileFuture;
    protected volatile Long mMaxTimestamp;

    protected BaseEventsStore() {
        this.mWorkerThreadBuffer.mark();
    }

    public void setMaxTimestamp(long maxTimestamp) {
        this.mMaxTimestamp = maxTimestamp;
    }

    public abstract void setEventsFilePath(String eventsFilePath, long lastSavedEventTimestamp);
    public abstract void closeEventsFile();
    protected abstract void writeEventsToFiles();

    protected boolean isActual(Event event) {
        // With no limit set, every event counts. With a limit of 1000, an event at 1000 passes and
        // one at 1001 does not.
        return mMaxTimestamp == null || event.timestamp <= mMaxTimestamp;
    }

    protected void closeFileInternal() {
        if (mOutputStream == null) {
            return;
        }

        // Close failures are ignored, and the stream is nulled either way, so a repeated call
        // returns early.
        try {
            mOutputStream.close();
        } catch (IOException ignored) {}
        mOutputStream = null;
    }

    protected void waitForCloseFileFuture(String tag) {
        // Reads the volatile field once, so the null check and get() use the same future. get()
        // blocks until the close finishes, and its failure is logged rather than thrown.
        Future closeFileFuture = mCloseFileFuture;
        if (closeFileFuture != null) {
            try {
                closeFileFuture.get();
            } catch (Exception e) {
                LogWrapper.logException(tag, "mCloseFileFuture failed", e);
            }
        }
    }

    protected void submitWriteEventsTask() {
        if (mAreEventsCopied) {
            JalvibexEnvironment.getInstance().getStorageWorker().submit(new Runnable() {
                @Override
                public void run() {
                    writeEventsToFiles();
                }
            });
            // Cleared after submitting, so later calls queue nothing until the flag is set true
            // again.
            mAreEventsCopied = false;
        }
    }
}
