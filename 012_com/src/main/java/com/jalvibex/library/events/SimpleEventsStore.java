/*
 * Holds events of one type in memory, writes them on the storage worker as length-prefixed
 * serialized batches, and reads such files back for subclasses that build JSON. Events that arrive
 * with no file path, or that are not yet isActual, can be parked in mInitialEvents; they are
 * restamped and flushed when the next path is set. closeEventsFile moves pending events into
 * mPreviousFragmentEvents, which writeEventsToFiles takes ahead of mEvents. The lists are changed
 * under mEventsSyncObject.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

abstract class SimpleEventsStore<T extends Event> extends BaseEventsStore {

    /**
     * Accepted events for the current file that are waiting for the next write.
     */
    private final ArrayList<T> mEvents = new ArrayList<>();
    /**
     * Parked events. On setEventsFilePath they take that call's timestamp and are deduplicated
     * through a HashSet, which also discards their order.
     */
    private final ArrayList<T> mInitialEvents = new ArrayList<>();
    /**
     * Snapshot taken on close. It is written before mEvents and reset to null once a write has
     * copied it.
     */
    private ArrayList<T> mPreviousFragmentEvents;
    private String mLogTag;

    protected SimpleEventsStore(String logTag) {
        super();
        mLogTag = logTag;
    }

    public abstract String getEventsJson(List<String> fileNames, long startTimestamp) throws IOException;

    /**
     * Closes any open file first, so its pending events are snapshotted and its close task is
     * submitted before the path changes. Parked events that still fail isActual are dropped here,
     * because addEvents does not park.
     */
    @Override
    public void setEventsFilePath(String filepath, long timestamp) {
        mMaxTimestamp = null;

        synchronized (mEventsSyncObject) {
            closeEventsFile();
            mEventsFilePath = filepath;

            if (!mInitialEvents.isEmpty()) {
                for (T e : mInitialEvents) {
                    e.timestamp = timestamp;
                }

                HashSet<T> unique = new HashSet<>(mInitialEvents);
                addEvents(new ArrayList<>(unique));
                mInitialEvents.clear();
            }
        }
    }

    /**
     * Does nothing without a path. When mEvents is empty, any earlier mPreviousFragmentEvents
     * stays in place. Clearing the path afterwards makes later add calls drop or park their
     * events.
     */
    @Override
    public void closeEventsFile() {
        synchronized (mEventsSyncObject) {
            if (mEventsFilePath == null) {
                return;
            }

            if (mEvents.size() > 0) {
                mPreviousFragmentEvents = new ArrayList<>(mEvents);
                mEvents.clear();
            }

            mCloseFileFuture = JalvibexEnvironment.getInstance().getStorageWorker().submit(new Runnable() {
                @Override
                public void run() {
                    closeFileInternal();
                }
            });

            mEventsFilePath = null;
        }
    }

    /**
     * With no path set, the whole batch is dropped, not parked. Non-actual events are dropped too.
     * At most one write task is submitted per batch, and only when at least one event was
     * accepted.
     */
    public void addEvents(List<T> events) {
        synchronized (mEventsSyncObject) {
            if (mEventsFilePath == null) {
                return;
            }

            boolean isDataChanged = false;
            for (int i = 0; i < events.size(); i += 1) {
                isDataChanged |= addEventInternal(events.get(i), false);
            }

            if (!isDataChanged) {
                return;
            }

            submitWriteEventsTask();
        }
    }

    /**
     * With no path set, the event is parked only when the flag is set; otherwise it is lost.
     */
    public void addEvent(T event, boolean addToDelayedIfEventIsNotCompleted) {
        synchronized (mEventsSyncObject) {
            if (mEventsFilePath == null) {
                if (addToDelayedIfEventIsNotCompleted) {
                    mInitialEvents.add(event);
                }
                return;
            }

            if (!addEventInternal(event, addToDelayedIfEventIsNotCompleted)) {
                return;
            }

            submitWriteEventsTask();
        }
    }

    /**
     * Returns whether the event joined mEvents; rejected events are parked only when the flag asks
     * for it.
     */
    private boolean addEventInternal(T event, boolean addToDelayedIfEventIsNotCompleted) {
        if (!isActual(event)) {
            if (addToDelayedIfEventIsNotCompleted) {
                mInitialEvents.add(event);
            }

            return false;
        }

        mEvents.add(event);

        return true;
    }

    /**
     * Each file is a sequence of records: a 4-byte length followed by that many bytes of a
     * serialized ArrayList. A bad record ends reading of that file, but later files are still
     * read. Missing files are skipped.
     */
    protected ArrayList<T> getEvents(List<String> fileNames, long startTimestamp) throws IOException {
        ArrayList<T> eventList = new ArrayList<>();

        byte[] eventsByteArray = null;
        BufferedInputStream inputStream;

        // Each part of the file is prefixed with its byte count as a 4-byte int
        ByteBuffer bufferSize = ByteBuffer.allocate(Integer.SIZE / 8);
        for (int j = 0; j < fileNames.size(); ++j) {
            File file = new File(fileNames.get(j));
            if (!file.exists()) {
                continue;
            }
            inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(fileNames.get(j)));
                // The loop ends when fewer than 4 bytes remain, at the end of the file.
                while (inputStream.read(bufferSize.array()) == bufferSize.array().length) {
                    int currentPartByteNumber = bufferSize.asIntBuffer().get(0);

                    if (currentPartByteNumber <= 0) {
                        LogWrapper.warn(mLogTag, "Broken events file: [" + fileNames.get(j) + "]. Part bytes count is " + currentPartByteNumber);
                        break;
                    }

                    // The buffer is reused across parts and files and grows to 1.5 times the
                    // needed size, so a 1000-byte part allocates 1500 bytes.
                    if (eventsByteArray == null || eventsByteArray.length < currentPartByteNumber) {
                        eventsByteArray = new byte[currentPartByteNumber * 3 / 2];
                    }

                    if (inputStream.read(eventsByteArray, 0, currentPartByteNumber) < currentPartByteNumber) {
                        LogWrapper.warn(mLogTag, "Broken events file: [" + fileNames.get(j) + "]");
                        break;
                    }

                    // Deserialization reads one object from the start of the array, so leftover
                    // bytes from an earlier, larger part are not included.
                    ArrayList<T> events = (ArrayList) SerializationUtils.deserialize(eventsByteArray);

                    for (T e : events) {
                        if (e.timestamp >= startTimestamp) {
                            eventList.add(e);
                        }
                    }
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        return eventList;
    }

    /**
     * The output stream opens lazily on the first write. If the file cannot be created, the method
     * returns and the events stay in memory.
     */
    @Override
    protected void writeEventsToFiles() {
        try {
            if (mOutputStream == null) {
                File file = new File(mEventsFilePath);
                if (!FileUtils.createNewFileSilently(file, true)) {
                    return;
                }
                mOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            }

            ArrayList<T> copiedEvents;
            // The pending list is copied and cleared under the lock, so serialization and file I/O
            // run without blocking callers that add events. A failed write still loses the batch,
            // because it has already left memory.
            synchronized (mEventsSyncObject) {
                ArrayList<T> events = getEventsToWrite();
                copiedEvents = new ArrayList<>(events);
                events.clear();
                mPreviousFragmentEvents = null;
                mAreEventsCopied = true;
            }
            byte[] dataToWrite = SerializationUtils.serialize(copiedEvents);
            // Writes the record format that getEvents expects, a length and then the bytes, and
            // flushes each batch.
            mWorkerThreadBuffer.reset();
            mWorkerThreadBuffer.putInt(dataToWrite.length);
            mOutputStream.write(mWorkerThreadBuffer.array());
            mOutputStream.write(dataToWrite);
            mOutputStream.flush();
        } catch (Exception e) {
            LogWrapper.logException(mLogTag, "Couldn't write events to file [" + mEventsFilePath + "]", e);
        }
    }

    /**
     * Returns the live list, not a copy, so the caller's clear empties it.
     */
    private ArrayList<T> getEventsToWrite() {
        return mPreviousFragmentEvents != null ? mPreviousFragmentEvents : mEvents;
    }
}
