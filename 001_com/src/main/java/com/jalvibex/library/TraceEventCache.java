/*
 * Buffers named trace values, persists them in batches to the current file, and merges such files
 * into one JSON document of traces. addEvent keeps only values that differ from the last one for
 * their name, and it tracks the latest value even with no file open. process opens a new file and
 * seeds it with latest or snapshot values; flushAsync parks unwritten traces in a pending map and
 * closes the stream. writeData drains that batch under the shared lock and, unless SdkBridge
 * allows the key, appends it as a length-prefixed serialized map that readTraces and
 * findMaxTimestamp parse back.
 */
package com.jalvibex.library;

import com.jalvibex.library.contracts.common.Function;
import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage.DiskMemoryLevel;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.FastFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Uses the inherited lock, filePath, outputStream, offset and scheduleWrite; writeData snapshots
 * and clears the batch under the lock, then does the file output outside it.
 */
class TraceEventCache extends BufferedFileWriter {
    private static final String TAG = "b3";

    /**
     * Only a changed value under one of these names sets the flag that makes addEvent call the
     * listener, and notifyListener forwards only these names.
     */
    private static final Set STICKY_TRACE_NAMES = new HashSet(Arrays.asList(new String[]{"network", "app_state"}));
    /**
     * A trace with one of these names is dropped from merged output when, after duplicate removal,
     * it holds exactly one event.
     */
    private static final Set SINGLE_EVENT_TRACE_NAMES = new HashSet(Arrays.asList(new String[]{"scaled_density"}));

    /**
     * Last value per trace name, kept even while no file is open. It is concurrent because
     * getValue reads it without the lock.
     */
    private final ConcurrentHashMap latestEvents = new ConcurrentHashMap<>();
    /**
     * Traces for the open file whose events writeData has not yet taken, keyed by name; a trace's
     * type is fixed by the first value seen while it is in this map.
     */
    private final HashMap traces = new HashMap<>();

    /**
     * Filled by flushAsync when a file is closed; while non-null, writeData drains this map
     * instead of traces and then resets it to null.
     */
    private HashMap pendingTraces;
    /**
     * When set, process seeds each new file from this map instead of latestEvents, and
     * adjustListTimestamps moves a trace's first event to the start time even when no event
     * precedes it.
     */
    private MapSource snapshotProvider;
    /**
     * Volatile because addEvent reads it after leaving the lock.
     */
    private volatile EventSink listener;
    /**
     * Reused output slot for updateTrace's notify decision; addEvent writes and reads it inside
     * the lock, so concurrent calls cannot see each other's result.
     */
    private final ValueHolder changeFlag = new ValueHolder();
    /**
     * Orders events by ascending timestamp through NumericUtils.compareLongs; each trace is sorted
     * with it before its timestamps are clamped.
     */
    private final Comparator timestampComparator = new Comparator() {
        public int compareEvents(Event event, Event event2) {
            return NumericUtils.compareLongs(event.timestamp, event2.timestamp);
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareEvents((Event) obj, (Event) obj2);
        }
    };

    public TraceEventCache(Function function) {
        super(function);
    }

    /**
     * Applies one event to the in-memory state and returns whether it was accepted. isLatest makes
     * a value equal to the current latest one return false; addEvent lets a change on a sticky
     * name set valueHolder to true; recordEvent appends the event to the trace's list. An accepted
     * event becomes the latest value for its name, whether or not it is recorded.
     */
    private boolean updateTrace(String traceName, TraceEvent traceEvent, boolean isLatest, boolean addEvent, boolean recordEvent, ValueHolder valueHolder) {
        boolean needsConversion;
        Trace trace;
        if (!traces.containsKey(traceName)) {
            needsConversion = false;
            trace = new Trace().withName(traceName);
            // A new trace takes its type from this first value: null is String, a Boolean is Bool,
            // a value whose string form NumericUtils.isNumeric accepts is Number, and anything
            // else is String.
            if (traceEvent.value == null) {
                trace.type = Trace.Type.String.toString();
            } else if (traceEvent.value instanceof Boolean) {
                trace.type = Trace.Type.Bool.toString();
            } else if (NumericUtils.isNumeric(traceEvent.value.toString())) {
                trace.type = Trace.Type.Number.toString();
            } else {
                trace.type = Trace.Type.String.toString();
                // Only a non-String value typed as String needs converting; a value with a numeric
                // string form keeps its object, while another object is turned into text.
                needsConversion = !(traceEvent.value instanceof String);
            }
            traces.put(traceName, trace);
        } else {
            trace = (Trace) traces.get(traceName);
            // For an existing trace the stored type is not consulted; any non-null value that is
            // neither String nor Boolean nor numeric in string form is converted.
            if (traceEvent.value != null && !(traceEvent.value instanceof String) && !(traceEvent.value instanceof Boolean)) {
                needsConversion = !NumericUtils.isNumeric(traceEvent.value.toString());
            } else {
                needsConversion = false;
            }
        }
        if (needsConversion) {
            // Conversion overwrites traceEvent.value in place, so the caller's event, the recorded
            // event and latestEvents all carry the text form; a null JSON object yields a null
            // value.
            if (traceEvent.value instanceof JsonSerializable) {
                JSONObject jsonObject = ((JsonSerializable) traceEvent.value).toJsonObject();
                traceEvent.value = jsonObject == null ? null : jsonObject.toString();
            } else {
                traceEvent.value = JsonUtils.formatValue(traceEvent.value, false);
            }
        }
        boolean changed = true;
        // A name never seen counts as changed; otherwise the converted value is compared with the
        // previous latest value through ObjectUtils.objectsEqual.
        if (latestEvents.containsKey(traceName)) {
            changed = !ObjectUtils.objectsEqual(((TraceEvent) latestEvents.get(traceName)).value, traceEvent.value);
        }
        // Only addEvent passes isLatest, so repeated values from it are neither recorded nor
        // stored again, while seeding in process records even unchanged values.
        if (isLatest && !changed) {
            if (valueHolder != null) {
                valueHolder.value = Boolean.FALSE;
            }
            return false;
        }
        if (valueHolder != null) {
            // True only when addEvent is set and a sticky name changes value, e.g. network moving
            // from one value to another; seeding passes no holder.
            valueHolder.value = Boolean.valueOf(addEvent && changed && STICKY_TRACE_NAMES.contains(traceName));
        }
        if (recordEvent) {
            if (trace.events == null) {
                trace.events = new ArrayList<>();
            }
            trace.events.add(traceEvent);
        }
        // Updated even when recordEvent is false, so getValue and later seeding see values that
        // arrived with no file open.
        latestEvents.put(traceName, traceEvent);
        return true;
    }

    /**
     * Loads each existing file in list through openReader with key and merges the serialized trace
     * maps by name, in file and frame order; a file that throws is logged and skipped, keeping
     * what was merged before the failure.
     */
    private Trace[] readTraces(List list, long startTimestamp, String key) {
        HashMap map = new HashMap<>();
        // Each frame is a 4-byte length followed by that many bytes of a serialized name-to-Trace
        // map.
        ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
        byte[] data = null;
        for (int i = 0; i < list.size(); i++) {
            if (new File((String) list.get(i)).exists()) {
                try (InputStream reader = openReader((String) list.get(i), key)) {
                    while (reader.read(sizeBuffer.array()) == 4) {
                        // The length is read in ByteBuffer's default big-endian order; a zero or
                        // negative length ends reading of this file.
                        int partSize = sizeBuffer.asIntBuffer().get(0);
                        if (partSize <= 0) {
                            JalvibexLog.logWarning(TAG, "Broken touches file: [" + ((String) list.get(i)) + "]. Part bytes count is " + partSize);
                            break;
                        } else {
                            if (data == null || data.length < partSize) {
                                // The buffer is reused across frames and files and grows to 1.5
                                // times the needed size, e.g. a 100-byte frame allocates 150
                                // bytes, which then also serves a 120-byte frame.
                                data = new byte[(partSize * 3) / 2];
                            }
                            if (reader.read(data, 0, partSize) < partSize) {
                                JalvibexLog.logWarning(TAG, "Broken touches file: [" + ((String) list.get(i)) + "]");
                                break;
                            }
                            // The first map seen for a name supplies its Trace object; later
                            // frames only append their events, so name and type come from the
                            // earliest frame.
                            for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) SerializationUtils.deserializeFromBytes(data)).entrySet()) {
                                if (!map.containsKey(entry.getKey())) {
                                    map.put((String) entry.getKey(), (Trace) entry.getValue());
                                } else if (((Trace) entry.getValue()).events != null) {
                                    Trace trace = (Trace) map.get(entry.getKey());
                                    if (trace.events == null) {
                                        trace.events = new ArrayList<>(((Trace) entry.getValue()).events.size());
                                    }
                                    trace.events.addAll(((Trace) entry.getValue()).events);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.logError(TAG, "Couldn't read events from file [" + ((String) list.get(i)) + "]", e);
                }
            }
        }

        // Order matters: events are sorted and clamped before consecutive duplicates are removed,
        // and single-event traces are dropped last, so a scaled_density trace whose events all
        // repeat one value shrinks to one event and disappears.
        adjustTimestamps(map, startTimestamp);
        removeDuplicateValues(map);
        removeSingleEventTraces(map);
        Collection values = map.values();
        return (Trace[]) values.toArray(new Trace[map.values().size()]);
    }

    /**
     * Removes only listed names whose trace has exactly one event; a trace with null or several
     * events stays.
     */
    private void removeSingleEventTraces(HashMap map) {
        Iterator it = SINGLE_EVENT_TRACE_NAMES.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            if (map.containsKey(str) && ((Trace) map.get(str)).events != null && ((Trace) map.get(str)).events.size() == 1) {
                map.remove(str);
            }
        }
    }

    /**
     * Keeps the first of each run of equal consecutive values, e.g. A, A, B, B, A becomes A, B, A;
     * each value is compared with the last one kept.
     */
    private void removeDuplicateValues(HashMap map) {
        for (Trace trace : (Collection<Trace>) map.values()) {
            if (trace.events != null && trace.events.size() >= 2) {
                Object previousValue = trace.events.get(0).value;
                int i = 1;
                while (i < trace.events.size()) {
                    if (ObjectUtils.objectsEqual(trace.events.get(i).value, previousValue)) {
                        // i is not advanced after a removal because the next event has shifted
                        // into slot i.
                        trace.events.remove(i);
                    } else {
                        previousValue = trace.events.get(i).value;
                        i++;
                    }
                }
            }
        }
    }

    private void adjustTimestamps(HashMap map, long startTimestamp) {
        Iterator it = map.values().iterator();
        while (it.hasNext()) {
            adjustListTimestamps(((Trace) it.next()).events, startTimestamp);
        }
    }

    /**
     * Sorts the events, moves the latest event before startTimestamp to startTimestamp and drops
     * all earlier ones, e.g. times 10, 20, 30, 50 with start 25 become 25, 30, 50.
     */
    private void adjustListTimestamps(List list, long startTimestamp) {
        if (ArrayUtils.isEmptyList(list)) {
            return;
        }
        Collections.sort(list, timestampComparator);
        int lastBefore = -1;
        // Because the list is sorted, the loop stops at the first event at or after the start,
        // leaving lastBefore at the last earlier index, or -1 when there is none.
        for (int index = 0; index < list.size() && ((Event) list.get(index)).timestamp < startTimestamp; index++) {
            lastBefore = index;
        }
        // If some event precedes the start, it is the one kept; otherwise, with a snapshot
        // provider set, the first event is moved back to the start, e.g. 30, 50 with start 25
        // become 25, 50.
        if (lastBefore >= 0) {
            ((Event) list.get(lastBefore)).timestamp = startTimestamp;
            // After the decrement, lastBefore + 1 events precede the kept one and the loop below
            // removes them from the front; in the example lastBefore drops from 1 to 0 and the
            // event at 10 is removed.
            lastBefore--;
        } else if (hasSnapshotProvider()) {
            ((Event) list.get(0)).timestamp = startTimestamp;
        }
        if (lastBefore >= 0) {
            for (int removed = 0; removed <= lastBefore; removed++) {
                list.remove(0);
            }
        }
    }

    /**
     * writeData drains pendingTraces first when flushAsync has filled it, leaving live traces for
     * a later write.
     */
    private HashMap getActiveTraces() {
        return this.pendingTraces == null ? traces : this.pendingTraces;
    }

    private boolean hasSnapshotProvider() {
        return this.snapshotProvider != null;
    }

    public void setSnapshotProvider(MapSource mapSource) {
        this.snapshotProvider = mapSource;
    }

    public void setListener(EventSink eventSink) {
        this.listener = eventSink;
    }

    /**
     * Stores the trace under its name, replacing any trace already held there together with its
     * unwritten events.
     */
    public void addTrace(Trace trace) {
        traces.put(trace.name, trace);
    }

    /**
     * Switches recording to newFilePath. It returns false, changing only the cached value, when
     * force is false and a file is already open; otherwise it flushes the old file and seeds the
     * new one so it starts with the current value of each trace.
     */
    @Override
    public boolean process(String newFilePath, Long startTimestamp, boolean resume, boolean force) {
        // Cleared on every call, even when the method then returns false.
        this.cachedValue = null;
        synchronized (this.lock) {
            if (!force) {
                if (!StringUtils.isNullOrEmpty(this.filePath)) {
                    return false;
                }
            }
            // Closes the previous file first and moves its unwritten traces to pendingTraces.
            flushAsync();
            this.filePath = newFilePath;
            // Under critical disk memory the new path is kept, but nothing is seeded or scheduled.
            boolean criticalMemory = JalvibexCore.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical;
            if (criticalMemory) {
                return true;
            }
            if (this.snapshotProvider != null) {
                HashMap map = this.snapshotProvider.getMap();
                // An empty snapshot leaves the file unseeded and schedules no write; latestEvents
                // is not used as a fallback.
                if (map.size() == 0) {
                    return true;
                }
                for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    TraceEvent seedEvent = (TraceEvent) entry.getValue();
                    // With startTimestamp given, each seed is a new event at that time carrying
                    // the old value, so the stored event objects keep their own timestamps.
                    if (startTimestamp != null) {
                        seedEvent = new TraceEvent(startTimestamp.longValue()).withValue(seedEvent.value);
                    }
                    // isLatest and addEvent are false, so each seed is recorded even when
                    // unchanged and never triggers the listener.
                    updateTrace((String) entry.getKey(), seedEvent, false, false, true, null);
                }
                scheduleWrite();
                return true;
            }
            // Each updateTrace call here replaces the value of a key already present, which
            // ConcurrentHashMap allows during iteration.
            for (Map.Entry entry2 : (Set<Map.Entry>) latestEvents.entrySet()) {
                TraceEvent seedEvent = (TraceEvent) entry2.getValue();
                if (startTimestamp != null) {
                    seedEvent = new TraceEvent(startTimestamp.longValue()).withValue(seedEvent.value);
                }
                updateTrace((String) entry2.getKey(), seedEvent, false, false, true, null);
            }
            scheduleWrite();
            return true;
        }
    }

    /**
     * Does nothing with no file open. Otherwise it merges traces into pendingTraces, appending
     * events for names already pending, clears traces, and submits closeStream to the core
     * executor before clearing filePath.
     */
    public void flushAsync() {
        synchronized (this.lock) {
            if (this.filePath == null) {
                return;
            }
            if (this.traces.size() > 0) {
                if (this.pendingTraces == null) {
                    this.pendingTraces = new HashMap();
                }
                for (Map.Entry entry : (Set<Map.Entry>) this.traces.entrySet()) {
                    Trace held = (Trace) this.pendingTraces.get(entry.getKey());
                    if (held == null) {
                        this.pendingTraces.put(entry.getKey(), entry.getValue());
                    } else if (((Trace) entry.getValue()).events != null) {
                        if (held.events == null) {
                            held.events = new ArrayList<>();
                        }
                        held.events.addAll(((Trace) entry.getValue()).events);
                    }
                }
                this.traces.clear();
            }
            // The close runs later under the same lock, so it waits for any holder of that lock;
            // closeFuture keeps the task's Future.
            this.closeFuture = JalvibexCore.getInstance().getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (TraceEventCache.this.lock) {
                        TraceEventCache.this.closeStream();
                    }
                }
            });
            // Cleared at once, so addEvent stops recording and process accepts a new file without
            // force before the close task has run.
            this.filePath = null;
        }
    }

    /**
     * Reads without the lock; null means either an unknown name or a null latest value. Entries
     * are only put, never removed, so the get after containsKey always finds one.
     */
    public Object getValue(String name) {
        if (!latestEvents.containsKey(name)) {
            return null;
        }
        return ((TraceEvent) latestEvents.get(name)).value;
    }

    /**
     * Returns true only when a file is open and the value counts as a change; the latest value is
     * updated, and the listener may be called, even when it returns false.
     */
    public boolean addEvent(String traceName, TraceEvent traceEvent) {
        boolean added;
        boolean notify;
        if (traceName == null) {
            return false;
        }
        synchronized (this.lock) {
            // Events are recorded only into an open file and only when the inherited
            // isAfterTimestamp check passes; events that are not recorded still update
            // latestEvents.
            boolean recordEvent = this.filePath != null && isAfterTimestamp(traceEvent);
            added = updateTrace(traceName, traceEvent, true, true, recordEvent, this.changeFlag);
            // With no file open, updateTrace can still return true, so the result is forced to
            // false and no write is scheduled.
            if (this.filePath == null) {
                added = false;
            }
            if (added) {
                scheduleWrite();
            }
            // Read before leaving the lock because changeFlag is shared by every call.
            notify = ((Boolean) this.changeFlag.value).booleanValue();
        }
        if (notify && this.listener != null) {
            EventSink eventSink = this.listener;
            // valueForListener comes first because updateTrace may have replaced value with its
            // text form.
            Object listenerValue = traceEvent.valueForListener;
            if (listenerValue == null) {
                listenerValue = traceEvent.value;
            }
            eventSink.accept(traceName, listenerValue);
        }
        return added;
    }

    /**
     * Pushes the current value of a sticky trace to the listener whether or not it changed,
     * bypassing the change flag that addEvent uses.
     */
    void notifyListener(String traceName, TraceEvent traceEvent) {
        if (STICKY_TRACE_NAMES.contains(traceName) && this.listener != null) {
            this.listener.accept(traceName, traceEvent.value);
        }
    }

    /**
     * Merges the framed files in list into one output at path. When SdkBridge allows the key, list
     * and path go to writeFileBytes with a one-byte array holding 2; otherwise a JSON object
     * holding a "traces" array and a version of 1 is written. Any failure, checked or not,
     * propagates through sneakyThrow.
     */
    public void writeTraces(List list, long startTimestamp, String path, String key) {
        try {
            if (SdkBridge.isAllowed(key)) {
                writeFileBytes(list, path, new byte[]{2});
                return;
            }
            // The header opens the object and the traces array; the footer closes the array and
            // adds the version field.
            String header = StringUtils.format2("'{'\"{0}\":[", new Object[]{"traces"});
            Object[] versionArgs = new Object[1];
            versionArgs[0] = 1;
            String footer = StringUtils.format2("],\"version\":{0}'}'", versionArgs);
            FastFileUtils.prepareFile(path);
            Writer writer = openWriter(path, key);
            try {
                writer.append(header);
                // readTraces logs and skips unreadable files rather than failing, so the output
                // holds whatever frames could be read.
                Trace[] loadedTraces = readTraces(list, startTimestamp, key);
                JsonEventWriter jsonEventWriter = new JsonEventWriter(writer);
                for (Trace trace : loadedTraces) {
                    jsonEventWriter.write(trace);
                }
                writer.append(footer);
                writer.flush();
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException unused) {
                    }
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Scans the same length-prefixed frames as readTraces and returns the largest event timestamp,
     * or 0 when no event has a positive one. Files are opened as plain streams without openReader
     * or a key, and a non-positive length or a short frame ends the scan of that file.
     */
    public long findMaxTimestamp(List list) throws IOException {
        long maxTimestamp = 0;
        ByteBuffer sizeBuffer = ByteBuffer.allocate(4);
        byte[] data = null;
        for (int i = 0; i < list.size(); i++) {
            if (new File((String) list.get(i)).exists()) {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream((String) list.get(i)));
                try {
                    while (bufferedInputStream.read(sizeBuffer.array()) == 4) {
                        int partSize = sizeBuffer.asIntBuffer().get(0);
                        if (partSize <= 0) {
                            JalvibexLog.logWarning(TAG, "Broken touches file: [" + ((String) list.get(i)) + "]. Part bytes count is " + partSize);
                            break;
                        }
                        if (data == null || data.length < partSize) {
                            data = new byte[(partSize * 3) / 2];
                        }
                        if (bufferedInputStream.read(data, 0, partSize) < partSize) {
                            JalvibexLog.logWarning(TAG, "Broken touches file: [" + ((String) list.get(i)) + "]");
                            break;
                        }
                        for (Map.Entry entry : (Set<Map.Entry>) ((HashMap) SerializationUtils.deserializeFromBytes(data)).entrySet()) {
                            if (((Trace) entry.getValue()).events != null) {
                                for (TraceEvent traceEvent : ((Trace) entry.getValue()).events) {
                                    if (traceEvent.timestamp > maxTimestamp) {
                                        maxTimestamp = traceEvent.timestamp;
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException ignored) {
                    }
                    // The stream is closed before any Throwable is rethrown; a normal end closes
                    // it below.
                    throw sneakyThrow(e);
                }
                try {
                    bufferedInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return maxTimestamp;
    }

    /**
     * Appends the current batch to path and opens the stream on first use. The batch leaves memory
     * under the lock before anything is written, so a later failure is logged and that batch is
     * not restored.
     */
    @Override
    protected void writeData(String path) {
        try {
            // The key is used when a new stream is opened, where a non-null key makes it
            // encrypting, and SdkBridge.isAllowed checks it again to pick the output format.
            String key = supplyValue();
            // An existing stream is reused, so the key only matters when a stream is opened;
            // offset restarts at 0 for each new stream.
            if (this.outputStream == null) {
                this.offset = 0L;
                File file = new File(path);
                // If the file cannot be created, the method returns before draining, and the
                // traces stay for a later call.
                if (!FastFileUtils.createFile(file, true)) {
                    return;
                }
                if (key != null) {
                    this.outputStream = new EncryptingOutputStream(new BufferedOutputStream(new FileOutputStream(file)), key);
                } else {
                    this.outputStream = new BufferedOutputStream(new FileOutputStream(file));
                }
            }
            HashMap activeTraces = null;
            synchronized (this.lock) {
                HashMap source = getActiveTraces();
                // Copies and clears whichever map getActiveTraces picks, then drops pendingTraces,
                // so pending traces are written before live ones and each event is handed out
                // once.
                HashMap map = new HashMap(source);
                source.clear();
                this.pendingTraces = null;
                this.dirty = true;
                activeTraces = map;
            }

            // In this format each event becomes one JSON object with name, timestamp and value,
            // joined by commas with no enclosing brackets and no flush; offset counts the records
            // written to this stream.
            if (SdkBridge.isAllowed(key)) {
                Iterator it = activeTraces.entrySet().iterator();
                while (it.hasNext()) {
                    Trace trace = (Trace) ((Map.Entry) it.next()).getValue();
                    if (trace.events == null) {
                        continue;
                    }
                    for (TraceEvent traceEvent : trace.events) {
                        // Comma separator between JSON records
                        if (this.offset > 0) {
                            this.outputStream.write(44);
                        }
                        JSONObject json = new JSONObject();
                        json.put("name", trace.name);
                        json.put("timestamp", traceEvent.timestamp);
                        json.put("value", traceEvent.value);
                        this.outputStream.write(json.toString().getBytes());
                        this.offset++;
                    }
                }
                return;
            }
            // Otherwise the whole map is written as one frame, a 4-byte length followed by the
            // serialized bytes, and flushed so the frame reaches the underlying stream.
            byte[] data = SerializationUtils.serializeToBytes(activeTraces);
            this.buffer.reset();
            this.buffer.putInt(data.length);
            this.outputStream.write(this.buffer.array());
            this.outputStream.write(data);
            this.outputStream.flush();
        } catch (Exception e) {
            JalvibexLog.logError(TAG, "Couldn't write events to file [" + path + "]", e);
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is caught as well, so an oversized batch is logged and dropped
            // instead of escaping the write.
            JalvibexLog.logError(TAG, "Couldn't write events to file [" + path + "]", e);
        }
    }

    /**
     * Rethrows any Throwable without declaring it, because the cast to T is erased; the
     * RuntimeException return type only lets callers write throw sneakyThrow(e), and it never
     * returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
