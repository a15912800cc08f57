/*
 * Buffers events of one type in memory and appends them to the current events file as batches,
 * each a 4-byte length followed by a serialized ArrayList, and reads such files back through an
 * EventsGatherer. addEvent and addEvents take mEventsSyncObject, keep only events that pass
 * isActual, and call submitWriteEventsTask, after which writeEventsToFiles drains the buffer.
 * While no file path is set, events marked as initial are parked in mInitialEvents and replayed on
 * the next setEventsFilePath. closeEventsFile moves pending events into mPreviousFragmentEvents so
 * that the next write takes them first, then submits closeFileInternal to the core executor.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.gatherer.EventUpdater;
import com.jalvibex.library.events.gatherer.EventsGatherer;
import com.jalvibex.library.events.gatherer.WriterEventsGatherer;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

abstract class SimpleEventsStore<T extends Event> extends BaseEventsStore {

    /**
     * Events accepted since the last write, guarded by mEventsSyncObject.
     */
    private final ArrayList<T> mEvents = new ArrayList<>();
    /**
     * Snapshot of mEvents taken on close; while non-null it is written in place of mEvents, and
     * the write then sets it back to null.
     */
    private ArrayList<T> mPreviousFragmentEvents;
    /**
     * Initial-action events that came in with no open file or that failed isActual; they are
     * re-timestamped and replayed on the next setEventsFilePath.
     */
    private final ArrayList<T> mInitialEvents = new ArrayList<>();

    private String mLogTag;

    protected SimpleEventsStore(final String logTag) {
        mLogTag = logTag;
    }

    @Override
    public void setEventsFilePath(String filePath, long timestamp, boolean isFirst) {
        mMaxTimestamp = null;
        synchronized (mEventsSyncObject) {
            // The previous file is closed first, so its pending events move to
            // mPreviousFragmentEvents before the path changes.
            closeEventsFile();

            mEventsFilePath = filePath;
            if (!mInitialEvents.isEmpty()) {
                for (T event : mInitialEvents) {
                    // Every parked event takes the new file's timestamp: events parked before a
                    // switch at timestamp 5000 all carry 5000.
                    event.timestamp = timestamp;
                }

                // Removing duplicates for events that can be fired between stop() and setEventsFilePath() calls.
                HashSet<T> initialEventsHashedSet = new HashSet<>(mInitialEvents);
                // The HashSet relies on the equals and hashCode of T and does not keep the order
                // of arrival; events that fail isActual here are dropped, because addEvents passes
                // false and the list is cleared.
                addEvents(new ArrayList<>(initialEventsHashedSet));
                mInitialEvents.clear();
            }
        }
    }

    @Override
    public void closeEventsFile() {
        synchronized (mEventsSyncObject) {
            // A null path means no file is open, so no close task is submitted and a second call
            // does nothing.
            if (mEventsFilePath == null) { return; }

            // With nothing pending, mPreviousFragmentEvents is left unchanged.
            if (mEvents.size() > 0) {
                mPreviousFragmentEvents = new ArrayList<>(mEvents);
                mEvents.clear();
            }

            mCloseFileFuture = JalvibexCore.getInstance().getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    closeFileInternal();
                }
            });

            // Cleared after the close task is submitted; from here on, addEvent parks initial
            // events instead of buffering them.
            mEventsFilePath = null;
        }
    }

    /**
     * With no open file the whole batch is dropped, even initial events; otherwise at most one
     * write task is submitted per batch, for example one task for three events of which only one
     * is actual.
     */
    public void addEvents(List<T> events) {
        synchronized (mEventsSyncObject) {
            if (mEventsFilePath == null) { return; }

            boolean hasActual = false;
            for (T event : events) {
                // The non-short-circuit |= makes sure each event is offered to addEventInternal.
                hasActual |= addEventInternal(event, false);
            }

            if (!hasActual) { return; }

            submitWriteEventsTask();
        }
    }

    public void addEvent(T event, boolean isInitialAction) {
        synchronized (mEventsSyncObject) {
            if (mEventsFilePath == null) {
                if (isInitialAction) {
                    mInitialEvents.add(event);
                }
                return;
            }

            if (!addEventInternal(event, isInitialAction)) {
                return;
            }

            submitWriteEventsTask();
        }
    }

    /**
     * Callers hold mEventsSyncObject; returns true only when the event was buffered.
     */
    protected boolean addEventInternal(T event, boolean isInitialAction) {
        if (!isActual(event)) {
            if (isInitialAction) {
                mInitialEvents.add(event);
            }
            return false;
        }
        mEvents.add(event);
        return true;
    }

    protected void writeEventsToFile(List<String> filesPaths, long startTimestamp, String outputFilePath,
                                     String elementName, int fileVersion, EventUpdater<T> eventUpdater) throws IOException {
        // In MessageFormat, '{' is a quoted literal brace: "events" gives {"events":[ and version
        // 1 gives ],"version":1}.
        final String startKeyPart = MessageFormat.format("'{'\"{0}\":[", elementName);
        final String endKeyPart = MessageFormat.format("],\"version\":{0}'}'", fileVersion);

        // Any existing output is removed before the new writer opens the path.
        FileUtils.deleteFile(outputFilePath);

        Writer writer = new BufferedWriter(new FileWriter(outputFilePath));
        try {
            writer.append(startKeyPart);
            WriterEventsGatherer<T> writerEventsGatherer = new WriterEventsGatherer<>(writer);
            // eventUpdater is null when the five-argument overload is used.
            writerEventsGatherer.setEventUpdater(eventUpdater);
            getEvents(filesPaths, startTimestamp, writerEventsGatherer);
            writer.append(endKeyPart);
        } finally {
            if (writer != null) {
                try {
                    // The nested finally lets close run even when flush throws.
                    writer.flush();
                } finally {
                    writer.close();
                }
            }
        }
    }

    protected void writeEventsToFile(List<String> filesPaths, long startTimestamp, String outputFilePath,
                                     String elementName, int fileVersion) throws IOException {
        writeEventsToFile(filesPaths, startTimestamp, outputFilePath, elementName, fileVersion, null);
    }

    /**
     * Paths that do not exist are skipped; a broken part stops reading that file, and the next
     * path is still read.
     */
    protected void getEvents(List<String> filesPaths, long startTimestamp, EventsGatherer<T> eventsGatherer) throws IOException {
        byte[] bytes = null;
        // A ByteBuffer reads big-endian by default, so the length prefix is decoded as a
        // big-endian int.
        ByteBuffer byteBufferBuffer = ByteBuffer.allocate(4);
        for (int i = 0; i < filesPaths.size(); ++i) {
            if (!new File(filesPaths.get(i)).exists()) {
                continue;
            }

            BufferedInputStream iStream = null;
            try {
                iStream = new BufferedInputStream(new FileInputStream(filesPaths.get(i)));
                // Each part is a 4-byte length followed by a serialized list of events.
                while(iStream.read(byteBufferBuffer.array()) == 4) {
                    int bytesCount = byteBufferBuffer.asIntBuffer().get(0);
                    if (bytesCount <= 0) {
                        LogWrapper.warn(mLogTag, "Broken events file: ["+ filesPaths.get(i)+ "]." +
                                " Part bytes count is " + bytesCount);
                        break;
                    }
                    // For example, a first part of 1000 bytes allocates 1500, a later part of 1400
                    // reuses that array, and a part of 1600 allocates 2400.
                    if (bytes == null || bytes.length < bytesCount) {
                        // Recreating byte array at one and a half times the largest bytesCount met so far.
                        bytes = new byte[bytesCount * 3 / 2];
                    }
                    if (iStream.read(bytes, 0, bytesCount) < bytesCount) {
                        LogWrapper.warn(mLogTag, "Broken events file: [" + filesPaths.get(i) + "]");
                        break;
                    }
                    ArrayList<T> fileEvents = SerializationUtils.<ArrayList<T>>deserialize(bytes);

                    for (T event : fileEvents) {
                        // Events stamped exactly at startTimestamp are kept.
                        if (event.timestamp >= startTimestamp) {
                            eventsGatherer.add(event);
                        }
                    }
                }
            } finally {
                if (iStream != null) {
                    iStream.close();
                }
            }
        }
    }

    @Override
    protected void writeEventsToFiles() {
        try {
            // The stream is opened lazily on the first write; if the file cannot be created the
            // method returns and the buffer is left untouched for a later attempt.
            if (mOutputStream == null) {
                File eventsFile = new File(mEventsFilePath);
                if (!FileUtils.createNewFileSilently(eventsFile, true)) {
                    return;
                }
                mOutputStream = new BufferedOutputStream(new FileOutputStream(eventsFile));
            }

            ArrayList<T> events;
            synchronized(mEventsSyncObject) {
                // Copying and then clearing under the lock means events added afterwards go into
                // the next batch.
                ArrayList<T> eventsToWrite = getEventsToWrite();
                events = new ArrayList<>(eventsToWrite);
                eventsToWrite.clear();

                /*
                 *  mPreviousFragmentEvents is nulled so that the next write takes mEvents again
                 *  instead of the already written previous fragment events.
                 */
                mPreviousFragmentEvents = null;
                mAreEventsCopied = true;
            }

            // Serialization and file I/O run outside the lock, so adding events does not wait on
            // disk writes.
            byte[] bytes = SerializationUtils.serialize(events);

            mWorkerThreadBuffer.reset();
            // The length prefix is written before the payload, which is the layout getEvents reads
            // back.
            mWorkerThreadBuffer.putInt(bytes.length);
            mOutputStream.write(mWorkerThreadBuffer.array());
            mOutputStream.write(bytes);
            mOutputStream.flush();
        } catch (Exception e) {
            // Failures are logged and not rethrown.
            LogWrapper.logException(mLogTag, "Couldn't write events to file [" + mEventsFilePath + "]", e);
        }
    }

    private ArrayList<T> getEventsToWrite() {
        // Events kept from the closed file take precedence over the current ones.
        return mPreviousFragmentEvents != null ? mPreviousFragmentEvents : mEvents;
    }
}
