/*
 * Abstract base for one kind of event store: it appends events to a file and runs the writing on
 * the shared executor. Subclasses call submitWriteEventsTask, and writeEventsToFiles then runs on
 * an executor thread. The mAreEventsCopied flag controls submission: after one task is submitted,
 * no other is submitted until something sets the flag back to true. Readers call
 * waitForCloseFileFuture first, so that a pending file close has finished before they read. An
 * optional mMaxTimestamp drops later events through isActual.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.LogWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Future;

abstract class BaseEventsStore
{
    protected final Object mEventsSyncObject = new Object();
    protected volatile String mEventsFilePath;
    protected OutputStream mOutputStream;
    protected volatile boolean mAreEventsCopied = true;
    /**
     * Four-byte scratch buffer for the worker thread; its mark is set once, in the constructor.
     */
    protected final ByteBuffer mWorkerThreadBuffer = ByteBuffer.allocate( 4 );
    protected volatile Future mCloseFileFuture;
    protected volatile Long mMaxTimestamp;


    protected BaseEventsStore()
    {
        // Marks position 0, so a later reset() brings the buffer back to its start.
        mWorkerThreadBuffer.mark();
    }

    public void setMaxTimestamp( long maxTimestamp ) {
        mMaxTimestamp = maxTimestamp;
    }

    public abstract void setEventsFilePath( String eventsFilePath, long startTimestamp, boolean isFirstInGeneration );

    public abstract void closeEventsFile();

    public abstract String getEventsJson( List<String> filePaths, long fromTimestampMillis) throws IOException;

    public abstract void writeEventsToFile( List<String> filePaths, long fromTimestampMillis, String outputFilePath ) throws IOException;

    protected boolean isActual( Event event )
    {
        // A null limit accepts every event, and the bound is inclusive: with a limit of 1000, an
        // event at 1000 is kept and one at 1001 is dropped.
        return ( mMaxTimestamp == null || event.timestamp <= mMaxTimestamp );
    }

    protected void closeFileInternal()
    {
        if ( mOutputStream == null ) {
            return;
        }

        try {
            // Errors on close are ignored, so this method never throws.
            mOutputStream.close();
        } catch ( IOException e ) {
            // nop
        }
        // The stream is cleared even when close failed, so a repeated call returns at the null
        // check.
        mOutputStream = null;
    }

    protected void waitForCloseFileFuture( String logTag )
    {
        // Reads the volatile field once, so the null check and get() act on the same future even
        // if the field is reassigned meanwhile.
        final Future closeFileFuture = mCloseFileFuture;
        if ( closeFileFuture != null ) {
            try {
                // Blocks until the close task ends; failure or interruption is only logged, and
                // the caller then goes on to read.
                closeFileFuture.get();
            } catch ( Exception e ) {
                LogWrapper.logException( logTag, "mCloseFileFuture failed", e );
            }
        }
    }

    protected void submitWriteEventsTask()
    {
        // Only one write task is queued until the events have been copied again
        if ( mAreEventsCopied ) {
            JalvibexCore.getInstance().getExecutor().submit( new Runnable() {
                @Override
                public void run() {
                    writeEventsToFiles();
                }
            } );
            // The flag is cleared only after submitting, so later calls skip submitting until the
            // flag is true again.
            mAreEventsCopied = false;
        }
    }

    protected abstract void writeEventsToFiles();
}
