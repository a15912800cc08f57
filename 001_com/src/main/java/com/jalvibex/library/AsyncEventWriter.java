/*
 * Buffers Event objects in memory under the inherited lock and appends them to the current output
 * file through scheduled writes. It can later read those files back or export them as one JSON
 * document. process opens a new target path after flushing the old one, enqueue and writeBatch add
 * events and call scheduleWrite, and writeData drains whichever buffer is current into the stream.
 * Events that arrive while no path is set, or that isAfterTimestamp rejects, can be parked in
 * deferredEvents and are replayed into the next path that process opens. SdkBridge.isAllowed on
 * the key decides the record format: comma-separated JSON objects or length-prefixed serialized
 * batches.
 */
package com.jalvibex.library;

import com.jalvibex.library.contracts.common.Function;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.FastFileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Base class for writers that buffer events in memory and flush them
 * to a file asynchronously on a background thread.
 */
abstract class AsyncEventWriter extends BufferedFileWriter {

    /**
     * Live buffer filled by addEvent. writeData copies it and clears it.
     */
    private final ArrayList<Event> pendingEvents = new ArrayList<>();
    /**
     * Set by flush to the events pending at that moment, so the next writeData still emits them
     * after pendingEvents is cleared. writeData resets it to null after draining.
     */
    private ArrayList<Event> snapshot;
    /**
     * Events held back, when the caller passed addIfClosed, because no path was open or
     * isAfterTimestamp rejected them. process replays them into the next path.
     */
    private final ArrayList<Event> deferredEvents = new ArrayList<>();
    private final String tag;
    /**
     * Future of the most recent scheduleWrite call. waitForSubmit waits on it and then clears it.
     */
    private Future submitFuture;

    protected AsyncEventWriter(String tag, Function valueProvider) {
        super(valueProvider);
        this.tag = tag;
    }

    /** Returns the snapshot buffer if flushing, otherwise the live buffer. */
    private ArrayList<Event> currentEvents() {
        return snapshot != null ? snapshot : pendingEvents;
    }

    @Override
    public boolean process(String filePath, Long timestamp, boolean closePrevious, boolean force) {
        cachedValue = null;

        synchronized (lock) {
            // A new path is accepted only when forced or when none is open. Otherwise the current
            // file stays and false is returned.
            if (force || StringUtils.isNullOrEmpty(this.filePath)) {
                // flush runs first so that events buffered for the old path are snapshotted and
                // its stream close is queued before filePath changes.
                flush();
                this.filePath = filePath;

                if (!deferredEvents.isEmpty()) {
                    // With a timestamp given, every deferred event is restamped before the replay.
                    // For example, events parked at 100 and 250 both take the new value.
                    if (timestamp != null) {
                        for (Event ev : deferredEvents) {
                            ev.timestamp = timestamp;
                        }
                    }
                    // The HashSet drops duplicates by Event equality, so an event deferred twice
                    // is written once. The order of the replayed batch is not kept.
                    HashSet<Event> uniqueEvents = new HashSet<>(deferredEvents);
                    // writeBatch passes each event through addEvent again with addIfClosed false.
                    // Events that still fail the timestamp check are dropped here, and the
                    // deferred list is cleared regardless.
                    writeBatch(new ArrayList<>(uniqueEvents));
                    deferredEvents.clear();
                }

                return true;
            } else {
                return false;
            }
        }
    }

    public void flush() {
        synchronized (lock) {
            // With no open path there is nothing to close, so a second flush in a row does
            // nothing.
            if (filePath == null) return;

            if (!pendingEvents.isEmpty()) {
                // The copy lets writeData find these events even though pendingEvents is emptied
                // for the next file.
                snapshot = new ArrayList<>(pendingEvents);
                pendingEvents.clear();
            }

            // Closing the stream runs on the core executor, and its future is kept in closeFuture.
            closeFuture = JalvibexCore.getInstance().getExecutor().submit(this::closeStream);
            // With filePath cleared, enqueue and writeBatch defer or drop events until process
            // sets a new path.
            filePath = null;
        }
    }

    /** Buffers multiple events and schedules a single async write. */
    public void writeBatch(List<Event> batch) {
        synchronized (lock) {
            if (filePath == null) return;

            // Uses |=, so one accepted event is enough to schedule a write. If every event is
            // rejected, no write is scheduled.
            boolean anyAdded = false;
            for (Event ev : batch) {
                anyAdded |= addEvent(ev, false);
            }

            if (!anyAdded) return;

            submitFuture = scheduleWrite();
        }
    }

    /** Buffers an event and schedules an async write. */
    public boolean enqueue(Event ev, boolean addIfClosed) {
        synchronized (lock) {
            // Without an open path the event is kept only when addIfClosed is true, and the return
            // value reports whether it was kept.
            if (filePath == null) {
                if (addIfClosed) deferredEvents.add(ev);
                return addIfClosed;
            }

            // A rejected event returns addIfClosed: true means addEvent moved it to
            // deferredEvents, false means it was dropped.
            if (!addEvent(ev, addIfClosed)) return addIfClosed;

            submitFuture = scheduleWrite();
            return true;
        }
    }

    /**
     * Called with the lock held by enqueue and writeBatch. Subclasses override it to filter events
     * before they reach pendingEvents.
     */
    protected boolean addEvent(Event ev, boolean addIfClosed) {
        if (!isAfterTimestamp(ev)) {
            if (addIfClosed) deferredEvents.add(ev);
            return false;
        }

        pendingEvents.add(ev);
        return true;
    }

    /** Reads events from files and writes them in a wrapped JSON file. */
    protected void writeEventFile(List<String> paths, long minTimestamp, String outputPath,
                                  String jsonKey, int version, Transformer transformer,
                                  ValueListener texts, String encryptionKey) {
        writeEventFileWithEvents(paths, minTimestamp, outputPath, jsonKey, version,
                transformer, texts, null, encryptionKey);
    }

    /** Reads events from files, merges with extra events, wraps in JSON. */
    protected void writeEventFileWithEvents(List<String> paths, long minTimestamp, String outputPath,
                                            String jsonKey, int version, Transformer transformer,
                                            ValueListener texts, List<Event> extraEvents,
                                            String encryptionKey) {
        try {
            // When SdkBridge.isAllowed accepts the key, writeFileBytes receives only the fixed
            // one-byte array and no JSON is built.
            if (SdkBridge.isAllowed(encryptionKey)) {
                final byte[] fileBytes = new byte[1];
                fileBytes[0] = 0x01;
                writeFileBytes(paths, outputPath, fileBytes);
                return;
            }

            // The header and footer wrap the event array. With jsonKey events and version 1 the
            // result has the shape {"events":[ ... ],"version":1}.
            String header = StringUtils.format2("'{'\"{0}\":[", jsonKey);
            String footer = StringUtils.format2("],\"version\":{0}'}'", String.valueOf(version));

            FastFileUtils.prepareFile(outputPath);

            Writer writer = openWriter(outputPath, encryptionKey);
            try {
                writer.append(header);

                // The transformer and texts are written before any event, then extraEvents, then
                // events read from paths, all through the same JsonEventWriter.
                JsonEventWriter jsonWriter = new JsonEventWriter(writer);
                jsonWriter.writeTransformer(transformer);
                jsonWriter.writeValueListener(texts);

                if (extraEvents != null) {
                    for (Event ev : extraEvents) {
                        jsonWriter.writeEvent(ev);
                    }
                }

                // readEvents applies the minTimestamp filter. The extraEvents written above bypass
                // it.
                readEvents(paths, minTimestamp, jsonWriter, encryptionKey);

                writer.append(footer);
            } finally {
                // The writer is closed even when reading or appending fails.
                StreamUtils.closeWriterQuietly(writer);
            }
        } catch (Throwable t) {
            // Checked exceptions pass through sneakyThrow unchanged, so the method needs no throws
            // clause.
            throw sneakyThrow(t);
        }
    }

    /** Simple variant without a transformer and texts. */
    protected void writeEventFileSimple(List<String> paths, long minTimestamp, String outputPath,
                                        String jsonKey, int version, String encryptionKey) {
        writeEventFile(paths, minTimestamp, outputPath, jsonKey, version, null, null, encryptionKey);
    }

    /** Reads binary event files into a Sink. */
    protected void readEvents(List<String> paths, long minTimestamp, Sink sink, String encryptionKey) {
        // Reusable 4-byte buffer for reading the length prefix of each record.
        final ByteBuffer lengthBuffer = ByteBuffer.allocate(4);

        // Reusable byte buffer for deserializing event records.
        // Sized per-batch to fit the current record; grows as needed.
        byte[] deserializeBuffer = null;

        for (int fileIdx = 0; fileIdx < paths.size(); fileIdx++) {
            // Reading stops before the next file once sink.isOpen() returns true.
            if (sink.isOpen()) break;

            File f = new File(paths.get(fileIdx));
            // Paths that do not exist are skipped without logging.
            if (!f.exists()) continue;

            try (InputStream stream = openReader(paths.get(fileIdx), encryptionKey)) {
                while (true) {
                    // Each record is a 4-byte length followed by that many bytes of a serialized
                    // ArrayList of events. A length read that does not return exactly 4 bytes ends
                    // this file.
                    int bytesRead = stream.read(lengthBuffer.array());
                    if (bytesRead != 4) break;

                    // Decoded as a big-endian int, which is ByteBuffer's default order.
                    int batchSize = lengthBuffer.asIntBuffer().get(0);
                    // A zero or negative length marks the file as broken. The rest of that file is
                    // skipped, but later files are still read.
                    if (batchSize <= 0) {
                        Logger.logWarning(tag, "Broken events file: [" + paths.get(fileIdx)
                                + "]. Part bytes count is " + batchSize);
                        break;
                    }

                    // Reuse buffer if large enough, else allocate a bigger one with headroom
                    if (deserializeBuffer == null || deserializeBuffer.length < batchSize) {
                        // Allocates 1.5 times the record size so that slightly larger later
                        // records reuse it. For example, a 1000-byte record gets a 1500-byte
                        // buffer.
                        deserializeBuffer = new byte[batchSize * 3 / 2];
                    }

                    int numBytes = 0;
                    // read may return fewer bytes than asked, so the loop repeats until the record
                    // is complete or the stream ends (-1).
                    while (numBytes < batchSize) {
                        int chunk = stream.read(deserializeBuffer, numBytes, batchSize - numBytes);
                        if (chunk < 0) break;
                        numBytes += chunk;
                    }
                    // A truncated record is logged and ends this file.
                    if (numBytes < batchSize) {
                        Logger.logWarning(tag, "Broken events file: [" + paths.get(fileIdx) + "]");
                        break;
                    }

                    @SuppressWarnings("unchecked")
                    final ArrayList<Event> batch = (ArrayList<Event>) SerializationUtils.deserializeFromBytes(deserializeBuffer);
                    for (Event ev : batch) {
                        // Only events at or after minTimestamp reach the sink.
                        if (ev.timestamp >= minTimestamp) {
                            sink.add(ev);
                        }
                    }
                }
            } catch (Throwable t) {
                // Any failure, including a failed deserialization, ends only the current file. The
                // loop continues with the next path.
                Logger.logError(tag, "Couldn't read events from file [" + paths.get(fileIdx) + "]", t);
            }
        }
    }

    @Override
    protected void writeData(String outputPath) {
        try {
            // This value decides both whether the new stream encrypts and which record format is
            // used below.
            String key = supplyValue();

            // The stream opens lazily on the first write after a close. offset restarts at 0, so
            // the first JSON event gets no leading comma.
            if (outputStream == null) {
                offset = 0;
                File f = new File(outputPath);
                // If the file cannot be created, the method returns before draining, so the events
                // stay buffered.
                if (!FastFileUtils.createFile(f, true)) return;
                if (!StringUtils.isNullOrEmpty(key)) {
                    outputStream = new EncryptingOutputStream(
                            new BufferedOutputStream(new FileOutputStream(f)), key);
                } else {
                    outputStream = new BufferedOutputStream(new FileOutputStream(f));
                }
            }

            ArrayList<Event> batch;
            // Under the lock, the current buffer (the snapshot after a flush, otherwise
            // pendingEvents) is copied and cleared. snapshot is reset so later calls use
            // pendingEvents again.
            synchronized (lock) {
                ArrayList<Event> source = currentEvents();
                batch = new ArrayList<>(source);
                source.clear();
                snapshot = null;
                dirty = true;
            }

            if (SdkBridge.isAllowed(key)) {
                for (Event ev : batch) {
                    // offset counts events already in this stream, and a comma precedes every
                    // event except the first. Three events therefore give a,b,c.
                    if (offset > 0) outputStream.write(',');
                    byte[] eventBytes = ev.toJsonObject().toString().getBytes();
                    outputStream.write(eventBytes);
                    offset++;
                }
            } else {
                byte[] serialized = SerializationUtils.serializeToBytes(batch);
                buffer.reset();
                // Binary layout: a 4-byte length and then the serialized batch, the same shape
                // readEvents parses.
                buffer.putInt(serialized.length);
                outputStream.write(buffer.array());
                outputStream.write(serialized);
                // offset advances by the number of events, not by the number of bytes.
                offset += batch.size();
            }

            outputStream.flush();

        } catch (Exception | OutOfMemoryError e) {
            Logger.logError(tag, "Couldn't write events to file [" + outputPath + "]", e);
        }
    }

    /**
     * Waits up to 5 seconds for the last scheduled write. A timeout or failure is logged, and
     * submitFuture is cleared either way.
     */
    protected void waitForSubmit() {
        if (submitFuture != null) {
            try {
                if (!submitFuture.isDone()) {
                    submitFuture.get(5, TimeUnit.SECONDS);
                }
            } catch (Exception ex) {
                Logger.logError(tag, "waitForSubmitCompletion failed", ex);
            } finally {
                submitFuture = null;
            }
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable escapes unchanged. The
        // declared return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
