/*
 * Records named trace values over time, keeping only changes, and appends them to an events file
 * as length-prefixed serialized maps. It also reads those files back into one Trace per key and
 * renders them as JSON. addTrace and the seeding in setEventsFilePath fill mKeyToTraceMap under
 * mEventsSyncObject. closeEventsFile moves unwritten traces into mPreviousKeyToTraceMap, so
 * writeEventsToFiles drains those before the live map. getEvents merges the records in file order,
 * trims events older than a minimum timestamp, drops consecutive repeats and removes selected
 * traces left with one event.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.EventSink;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.MapSource;
import com.jalvibex.library.events.gatherer.WriterEventsGatherer;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.event.TraceFile;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.FileUtils;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.NumberUtils;
import com.jalvibex.library.util.ObjectUtils;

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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.SerializationUtils;

class TracesManager extends BaseEventsStore {
    private final static String sLogTag = TracesManager.class.getSimpleName();
    private static final int EVENTS_FILE_VERSION = 1;

    /**
     * The listener is told about changes only for these keys.
     */
    private final static Set<String> sTraceKeysToNotify = new HashSet<String>(Arrays.asList("network", "app_state"));
    /**
     * These traces are dropped from read-back results when exactly one event is left.
     */
    private final static Set<String> sTraceKeysToSkipSingleValue = new HashSet<String>(Arrays.asList("scaled_density"));

    /**
     * Holds the latest event per key, whether or not it was queued for a file; it drives change
     * detection and reseeding. It is a concurrent map because getLastTraceValue reads it without
     * the lock.
     */
    private final ConcurrentHashMap<String, TraceEvent> mKeyToLastTraceMap = new ConcurrentHashMap<String, TraceEvent>();
    /**
     * Holds the events queued for the current file, keyed by trace name. Each write empties it, so
     * the next event for a key creates a new Trace and infers its type again.
     */
    private final HashMap<String, Trace> mKeyToTraceMap = new HashMap<String, Trace>();
    /**
     * Holds traces left over from a closed file until the next write drains them; it is null when
     * no such batch is waiting.
     */
    private HashMap<String, Trace> mPreviousKeyToTraceMap;

    private MapSource mTracesProvider;
    private EventSink mListener;

    public TracesManager() {
    }

    public void setTracesProvider(MapSource tracesProvider) {
        mTracesProvider = tracesProvider;
    }

    public void setListener(EventSink listener) {
        mListener = listener;
    }

    public void registerTrace(Trace trace) {
        mKeyToTraceMap.put(trace.name, trace);
    }

    @Override
    public void setEventsFilePath(String eventsFilePath, long startTimestamp, boolean isFirstFile) {
        mMaxTimestamp = null;
        synchronized (mEventsSyncObject) {
            closeEventsFile();
            mEventsFilePath = eventsFilePath;
            if (mTracesProvider != null) {
                HashMap<String, TraceEvent> initialTracesStateMap = mTracesProvider.getMap();
                // An empty provider map returns before any write is requested.
                if (initialTracesStateMap.size() == 0) { return; }
                for (Map.Entry<String, TraceEvent> entry : initialTracesStateMap.entrySet()) {
                    // Every key is seeded at the file's start timestamp with its known value. The
                    // change check is off, so an unchanged value is still queued; because the
                    // value is unchanged, the listener is not told.
                    TraceEvent seedEvent = new TraceEvent(startTimestamp).withValue(entry.getValue().value);
                    addTraceInternal(entry.getKey(), seedEvent, false, false, true);
                }
                submitWriteEventsTask();
            } else {
                // Without a provider, the new file starts from the last values this manager itself
                // recorded.
                for (Map.Entry<String, TraceEvent> entry : mKeyToLastTraceMap.entrySet()) {
                    TraceEvent seedEvent = new TraceEvent(startTimestamp).withValue(entry.getValue().value);
                    addTraceInternal(entry.getKey(), seedEvent, false, false, true);
                }
                submitWriteEventsTask();
            }
        }
    }

    @Override
    public void closeEventsFile() {
        synchronized (mEventsSyncObject) {
            if (mEventsFilePath == null) { return; }
            // Unwritten traces are kept rather than lost: the first close copies the map. A later
            // close, made before any write, appends events per key to the held batch.
            if (mKeyToTraceMap.size() > 0) {
                if (mPreviousKeyToTraceMap == null) {
                    mPreviousKeyToTraceMap = new HashMap<String, Trace>(mKeyToTraceMap);
                } else {
                    for (Map.Entry<String, Trace> entry : mKeyToTraceMap.entrySet()) {
                        Trace held = mPreviousKeyToTraceMap.get(entry.getKey());
                        if (held == null) {
                            mPreviousKeyToTraceMap.put(entry.getKey(), entry.getValue());
                        } else if (entry.getValue().events != null) {
                            if (held.events == null) {
                                held.events = new ArrayList<TraceEvent>();
                            }
                            held.events.addAll(entry.getValue().events);
                        }
                    }
                }
                // Clearing lets the next file start with only its own events.
                mKeyToTraceMap.clear();
            }
            // Closing runs on the shared executor; getEventsJson waits on this future before
            // reading files.
            mCloseFileFuture = JalvibexCore.getInstance().getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    closeFileInternal();
                }
            });
            // With no path, addTrace stops queuing events and returns false.
            mEventsFilePath = null;
        }
    }

    public Object getLastTraceValue(String key) {
        if (!mKeyToLastTraceMap.containsKey(key)) {
            return null;
        }
        return mKeyToLastTraceMap.get(key).value;
    }

    /**
     * Returns true only when the value changed and a file is open. Otherwise the last value is
     * still updated, and the listener is still notified when the value changed.
     */
    public boolean addTrace(String key, TraceEvent traceEvent) {
        synchronized (mEventsSyncObject) {
            // Events that fail the isActual check update the last value and may notify, but they
            // are not queued.
            boolean addEventToMap = mEventsFilePath != null && isActual(traceEvent);
            if (!addTraceInternal(key, traceEvent, true, true, addEventToMap)) {
                return false;
            }
            if (mEventsFilePath != null) {
                submitWriteEventsTask();
                return true;
            }
            return false;
        }
    }

    /**
     * Returns false only when the change check is on and the value equals the last one. The type
     * is inferred from a key's first event: null gives String, a Boolean gives Bool, and a value
     * whose text is numeric (such as 3 or "2.5") gives Number. Anything else gives String, and
     * that first value is replaced by its toString.
     */
    private boolean addTraceInternal(String key, TraceEvent traceEvent, boolean isValuesChangedCheckEnabled, boolean canNotifyListener, boolean addEventToMap) {
        if (!mKeyToTraceMap.containsKey(key)) {
            Trace trace = new Trace().withName(key);
            if (traceEvent.value == null) {
                trace.type = Trace.Type.String.toString();
            } else if (traceEvent.value instanceof Boolean) {
                trace.type = Trace.Type.Bool.toString();
            } else if (org.apache.commons.lang3.math.NumberUtils.isNumber(traceEvent.value.toString())) {
                trace.type = Trace.Type.Number.toString();
            } else {
                trace.type = Trace.Type.String.toString();
                traceEvent.value = traceEvent.value.toString();
            }
            mKeyToTraceMap.put(key, trace);
        }
        boolean isValueChanged = true;
        if (mKeyToLastTraceMap.containsKey(key)) {
            TraceEvent lastTraceEvent = mKeyToLastTraceMap.get(key);
            // A key with no earlier event always counts as changed.
            isValueChanged = !ObjectUtils.equals(lastTraceEvent.value, traceEvent.value);
        }
        if (isValuesChangedCheckEnabled && !isValueChanged) {
            return false;
        }
        // Change is tested separately from the check flag, so seeded values that did not change do
        // not notify.
        if (canNotifyListener && isValueChanged && sTraceKeysToNotify.contains(key) && mListener != null) {
            mListener.accept(key, traceEvent.value);
        }
        if (addEventToMap) {
            Trace trace = mKeyToTraceMap.get(key);
            if (trace.events == null) {
                trace.events = new ArrayList<TraceEvent>();
            }
            trace.events.add(traceEvent);
        }
        // The last value is stored even when the event is not queued, so later change checks
        // compare against it.
        mKeyToLastTraceMap.put(key, traceEvent);
        return true;
    }

    @Override
    public String getEventsJson(List<String> inputFilePaths, long minTimestamp) throws IOException {
        TraceFile result = new TraceFile();
        result.version = EVENTS_FILE_VERSION;
        // Waiting first means the file being closed is complete before it is read.
        waitForCloseFileFuture(sLogTag);
        result.traces = getEvents(inputFilePaths, minTimestamp);
        return result.toJsonObject().toString();
    }

    @Override
    public void writeEventsToFile(List<String> inputFilePaths, long minTimestamp, String outputFilePath) throws IOException {
        // MessageFormat needs quoted braces, so the header is {"traces":[ and the footer is
        // ],"version":1}; the traces are streamed between them.
        String dataHeader = MessageFormat.format("'{'\"{0}\":[", "traces");
        String dataFooter = MessageFormat.format("],\"version\":{0}'}'", EVENTS_FILE_VERSION);
        FileUtils.deleteFile(outputFilePath);
        Writer writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(outputFilePath));
            writer.append(dataHeader);
            Trace[] events = getEvents(inputFilePaths, minTimestamp);
            WriterEventsGatherer<Trace> eventsGatherer = new WriterEventsGatherer<Trace>(writer);
            for (Trace event : events) {
                eventsGatherer.add(event);
            }
            writer.append(dataFooter);
            writer.flush();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Each file is a series of records: a 4-byte big-endian length, then that many bytes holding a
     * serialized HashMap of name to Trace. Missing files are skipped, and a bad length or short
     * read stops reading that file.
     */
    private Trace[] getEvents(List<String> inputFilePaths, long minTimestamp) throws IOException {
        HashMap<String, Trace> resultsMap = new HashMap<String, Trace>();
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byte[] messageBytes = null;
        for (int i = 0; i < inputFilePaths.size(); i++) {
            if (!new File(inputFilePaths.get(i)).exists()) {
                continue;
            }
            BufferedInputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(inputFilePaths.get(i)));
                // Fewer than four bytes left means the end of the file.
                while (inputStream.read(byteBuffer.array()) == 4) {
                    int messageLength = byteBuffer.asIntBuffer().get(0);
                    if (messageLength <= 0) {
                        LogWrapper.warn(sLogTag, "Broken touches file: [" + inputFilePaths.get(i) + "]. Part bytes count is " + messageLength);
                        break;
                    }
                    if (messageBytes == null || messageBytes.length < messageLength) {
                        // The buffer grows to 1.5 times the needed length (a 100-byte record
                        // allocates 150) and is reused by later records. Deserialization stops at
                        // the end of the object, so stale trailing bytes are ignored.
                        messageBytes = new byte[messageLength * 3 / 2];
                    }
                    int bytesRead = inputStream.read(messageBytes, 0, messageLength);
                    if (bytesRead < messageLength) {
                        LogWrapper.warn(sLogTag, "Broken touches file: [" + inputFilePaths.get(i) + "]");
                        break;
                    }
                    HashMap<String, Trace> currentResultMap = (HashMap<String, Trace>) SerializationUtils.deserialize(messageBytes);
                    for (Map.Entry<String, Trace> entry : currentResultMap.entrySet()) {
                        // The first Trace seen for a key keeps its type; events from later records
                        // are appended in file order.
                        if (!resultsMap.containsKey(entry.getKey())) {
                            resultsMap.put(entry.getKey(), entry.getValue());
                        } else if (entry.getValue().events != null) {
                            Trace trace = resultsMap.get(entry.getKey());
                            if (trace.events == null) {
                                trace.events = new ArrayList<TraceEvent>(entry.getValue().events.size());
                            }
                            trace.events.addAll(entry.getValue().events);
                        }
                    }
                }
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
        // The order matters: trimming clamps timestamps, then repeats are merged, then
        // single-event checks see the final counts.
        removeOldEvents(resultsMap, minTimestamp);
        removeRepeatedEvents(resultsMap);
        removeSpecialTracesWithSingleValue(resultsMap);
        return resultsMap.values().toArray(new Trace[resultsMap.values().size()]);
    }

    private void removeSpecialTracesWithSingleValue(HashMap<String, Trace> resultsMap) {
        for (String key : sTraceKeysToSkipSingleValue) {
            if (!resultsMap.containsKey(key)) {
                continue;
            }
            Trace trace = resultsMap.get(key);
            // A trace with an empty or null event list is kept.
            if (trace.events != null && trace.events.size() == 1) {
                resultsMap.remove(key);
            }
        }
    }

    private void removeRepeatedEvents(HashMap<String, Trace> keyToTraceMap) {
        for (Trace trace : keyToTraceMap.values()) {
            if (trace.events == null || trace.events.size() < 2) {
                continue;
            }
            Object lastValue = trace.events.get(0).value;
            // Each event is compared with the last kept value, so the values a, a, b, b, a become
            // a, b, a.
            for (int i = 1; i < trace.events.size(); ) {
                if (ObjectUtils.equals(trace.events.get(i).value, lastValue)) {
                    trace.events.remove(i);
                } else {
                    lastValue = trace.events.get(i).value;
                    ++i;
                }
            }
        }
    }

    private void removeOldEvents(HashMap<String, Trace> resultsMap, long minTimestampToStore) {
        for (Trace trace : resultsMap.values()) {
            removeOldEvents(trace.events, minTimestampToStore);
        }
    }

    /**
     * After sorting by timestamp, the newest event older than the minimum is kept and moved to the
     * minimum, so the state at the window start is known. For timestamps 5, 8, 12 and a minimum of
     * 10, the 8 becomes 10 and the 5 is removed, giving 10, 12.
     */
    private void removeOldEvents(List<? extends Event> events, long minTimestampToStore) {
        if (CollectionUtils.isNullOrEmpty(events)) {
            return;
        }
        Collections.sort(events, mEventsComparator);
        // Now iterate the list, identify the last event to start from and remove the rest of previous events.
        int lastEventIndexToRemove = -1;
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).timestamp >= minTimestampToStore) { break; }
            lastEventIndexToRemove = i;
        }
        if (lastEventIndexToRemove >= 0) { // Event we have identified we should start with should have min time.
            events.get(lastEventIndexToRemove).timestamp = minTimestampToStore;
            --lastEventIndexToRemove;
        } else if (hasInitialValues()) { // No event is older than the min time; the first one is moved to it.
            events.get(0).timestamp = minTimestampToStore;
        }
        if (lastEventIndexToRemove >= 0) { // We have events to remove.
            // Removing from the front repeats for each index up to the last one to drop, since
            // every removal shifts the list.
            for (int i = 0; i <= lastEventIndexToRemove; i++) {
                events.remove(0);
            }
        }
    }

    @Override
    protected void writeEventsToFiles() {
        try {
            if (mOutputStream == null) {
                File eventsFile = new File(mEventsFilePath);
                if (!FileUtils.createNewFileSilently(eventsFile, true)) {
                    return;
                }
                mOutputStream = new BufferedOutputStream(new FileOutputStream(eventsFile));
            }
            HashMap<String, Trace> eventsToWrite;
            HashMap<String, Trace> copy;
            synchronized (mEventsSyncObject) {
                eventsToWrite = getEventsToWrite();
                // The map is copied and emptied under the lock, so serialization runs outside it
                // while new traces go into a fresh batch. If a held batch was drained, the live
                // map waits for the next write.
                copy = new HashMap<>(eventsToWrite);
                eventsToWrite.clear();
                mPreviousKeyToTraceMap = null;
                mAreEventsCopied = true;
            }
            byte[] messageBytes = SerializationUtils.serialize(copy);
            mWorkerThreadBuffer.reset();
            // The record layout of 4-byte length then bytes matches what getEvents reads.
            mWorkerThreadBuffer.putInt(messageBytes.length);
            mOutputStream.write(mWorkerThreadBuffer.array());
            mOutputStream.write(messageBytes);
            mOutputStream.flush();
        } catch (Exception ex) {
            LogWrapper.logException(sLogTag, "Couldn't write events to file [" + mEventsFilePath + "]", ex);
        }
    }

    private HashMap<String, Trace> getEventsToWrite() {
        // A held batch from a closed file is written before live traces.
        return mPreviousKeyToTraceMap != null ? mPreviousKeyToTraceMap : mKeyToTraceMap;
    }

    private boolean hasInitialValues() {
        // Files start with seeded initial values only when a provider is set.
        return mTracesProvider != null;
    }

    /**
     * Sorts events by ascending timestamp.
     */
    private final Comparator<Event> mEventsComparator = new Comparator<Event>() {
        @Override
        public int compare(Event lhs, Event rhs) {
            return NumberUtils.compare(lhs.timestamp, rhs.timestamp);
        }
    };
}
