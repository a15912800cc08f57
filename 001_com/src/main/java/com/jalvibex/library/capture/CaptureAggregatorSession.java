/*
 * Writes the entries for one capture part into files inside the part's directory, one file per
 * entry class. It accepts entries stamped from the part's start up to its end timestamp; complete
 * sets that end once, and close fixes it and shuts every stream. The stream map, closed flag and
 * serializer are guarded by one lock, so the aggregator worker adding entries and a part switch
 * closing the session do not interleave. After close, addEntry returns false and getOrCreateStream
 * returns null.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntryInfo;
import com.jalvibex.library.contracts.capture.JalvibexCapturePartInfo;
import com.jalvibex.library.contracts.capture.JalvibexCapturePartManager;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.serialization.binary.JalvibexBinarySerializer;
import com.jalvibex.library.shared.util.FilenameUtils;
import com.jalvibex.library.shared.util.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class CaptureAggregatorSession {
    private final long startTimestamp;
    /**
     * Stays 0 until complete or close sets it; only then does the window get an upper bound.
     */
    private volatile long endTimestamp = 0;

    private final JalvibexCapturePartInfo partInfo;

    /**
     * Filled lazily by getOrCreateStream, keyed by the entry's runtime class; only streams that
     * opened successfully are stored.
     */
    private final Map<Class<?>, CaptureDataEntryOutputStream> streams;
    private final JalvibexCapturePartManager partManager;
    private final String encryptionSessionId;

    private final Object lock = new Object();
    private JalvibexBinarySerializer serializer;

    private volatile boolean closed = false;

    public CaptureAggregatorSession(@NonNull JalvibexCapturePartInfo partInfo,
                                    @NonNull JalvibexBinarySerializer serializer,
                                    @NonNull JalvibexCapturePartManager sessionConductor,
                                    @Nullable String encryptionSessionId) {
        this.encryptionSessionId = encryptionSessionId;
        this.startTimestamp = partInfo.getStartTimestamp();
        this.partInfo = partInfo;
        this.partManager = sessionConductor;
        this.serializer = serializer;
        this.streams = new HashMap<>();
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    /** 0 - not completed. */
    public long getEndTimestamp() {
        return endTimestamp;
    }

    public boolean addEntry(@NonNull JalvibexCaptureDataEntry rawDataEntry) {
        synchronized (lock) {
            if (closed) {
                return false;
            }

            // Entries that bypass the check are written whatever their timestamp. Otherwise the
            // window is inclusive: with start 5,000 and end 6,000, 4,999 and 6,001 are rejected
            // while 5,000 and 6,000 are accepted; with end still 0 there is no upper bound.
            if (!rawDataEntry.bypassTimingCheck()) {
                long entryTimestamp = rawDataEntry.getTimestamp();

                if (endTimestamp != 0 && entryTimestamp > endTimestamp) {
                    return false;
                }

                if (entryTimestamp < startTimestamp) {
                    return false;
                }
            }

            CaptureDataEntryOutputStream stream = getOrCreateStream(rawDataEntry.getClass());

            // A false return lets the aggregator offer the entry to its previous session instead.
            if (stream == null) {
                return false;
            }

            return stream.addEntry(rawDataEntry);
        }
    }

    /**
     * An end timestamp already set by complete wins over the argument, and a 0 argument means now.
     * A failed stream close is logged and the others still close; the map is then emptied so later
     * flushes do nothing.
     */
    public void close(long timestamp) {
        synchronized (lock) {
            if (closed) {
                return;
            }

            closed = true;
            serializer = null;

            if (endTimestamp != 0) {
                timestamp = endTimestamp;
            } else if (0 == timestamp) {
                timestamp = TimeUtils.monotonicWallTimeMillis();
            }

            complete(timestamp);

            for (CaptureDataEntryOutputStream stream : streams.values()) {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        JalvibexLogger.e("CaptureAggregatorSession", "Failed to close output stream", e);
                    }
                }
            }
            streams.clear();
        }
    }

    /**
     * Only the first effective call counts, so a set end timestamp is never moved; passing 0
     * stamps the current clock, so 0 is never stored as an end.
     */
    public void complete(long timestamp) {
        synchronized (lock) {
            if (endTimestamp != 0) {
                return;
            }

            if (0 == timestamp) {
                timestamp = TimeUtils.monotonicWallTimeMillis();
            }

            endTimestamp = timestamp;
        }
    }

    public void flush() {
        synchronized (lock) {
            for (CaptureDataEntryOutputStream stream : streams.values()) {
                if (stream != null) {
                    stream.flush();
                }
            }
        }
    }

    /**
     * Returns the cached stream for the class or builds one: resolves the part directory, creates
     * it if absent, looks up the class's registered type identifier and opens a file named after
     * it with the data extension. Each failed step logs and returns null without caching, so the
     * next entry of that class tries again.
     */
    CaptureDataEntryOutputStream getOrCreateStream(Class dataEntryClass) {
        synchronized (lock) {
            if (closed) {
                return null;
            }

            CaptureDataEntryOutputStream dataEntryStream = streams.get(dataEntryClass);

            if (dataEntryStream != null) {
                return dataEntryStream;
            }

            String partDirPath = partManager.getPartDirectory(partInfo);

            if (partDirPath == null) {
                JalvibexLogger.w("CaptureAggregatorSession", "Failed to get directory for part: " + partInfo.getNumber());
                return null;
            }

            // Ensure directory exists
            File partDir = new File(partDirPath);
            // isDirectory is checked first because mkdirs returns false when the directory already
            // exists.
            if (!partDir.isDirectory() && !partDir.mkdirs()) {
                JalvibexLogger.w("CaptureAggregatorSession", "Failed to create part directory: " + partDirPath);
                return null;
            }

            JalvibexCaptureDataEntryInfo entryInfo = CaptureDataEntryRegistry.getInstance().get(dataEntryClass);
            if (entryInfo == null) {
                JalvibexLogger.w("CaptureAggregatorSession", "Failed to get entry info for class: " + dataEntryClass.getName());
                return null;
            }

            String typeIdentifier = entryInfo.getTypeIdentifier();
            String dataFileFullPath = FilenameUtils.concat(partDirPath, typeIdentifier + CaptureConstants.DATA_FILE_EXTENSION);

            if (dataFileFullPath == null) {
                JalvibexLogger.w("CaptureAggregatorSession", "Invalid full data file path for part: " + partInfo.getNumber());
                return null;
            }

            // Every stream this session creates is binary and receives the session's serializer.
            CaptureDataEntryStreamDescriptor streamDescriptor = CaptureDataEntryStreamDescriptor.createBinary(1, typeIdentifier);
            dataEntryStream = new CaptureDataEntryOutputBinaryStream(dataFileFullPath, streamDescriptor, serializer);

            if (!dataEntryStream.open()) {
                JalvibexLogger.w("CaptureAggregatorSession", "Failed to open new stream for part: " + partInfo.getNumber());
                return null;
            }

            streams.put(dataEntryClass, dataEntryStream);
            return dataEntryStream;
        }
    }
}
