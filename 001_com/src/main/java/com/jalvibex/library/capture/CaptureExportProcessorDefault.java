/*
 * Converts captured data-entry stream files into one JSON file per entry type, written under the
 * session's output directory. process looks up the entry type and gets or lazily creates that
 * type's serializer; creating one opens a new file, records an export entry and writes the JSON
 * header. It then streams the file's events into the array, either piped raw or read and
 * serialized one by one, using typesWithEvents to place commas between events. After all streams
 * are processed, postProcess must run to write footers and close files before endSession hands
 * back the collected export entries; close instead closes files without footers and resets all
 * state.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntryInfo;
import com.jalvibex.library.contracts.capture.JalvibexCaptureExportEntry;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.serialization.json.JalvibexJsonSerializer;
import com.jalvibex.library.shared.serialization.json.JsonSerializer;
import com.jalvibex.library.shared.util.FileUtils;
import com.jalvibex.library.shared.util.FilenameUtils;
import com.jalvibex.library.shared.util.StringUtils;

import java.io.BufferedOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class CaptureExportProcessorDefault extends CaptureExportProcessor {

    /**
     * Type identifier to the open serializer for that type's output file; filled by
     * createSerializer and emptied in bulk by postProcess and close, so each type has at most one
     * open file per session.
     */
    private final Map serializersByType = new HashMap<>();
    /**
     * Type identifiers whose open file already holds at least one event.
     */
    private final Set<String> typesWithEvents = new HashSet<>();
    /**
     * One export entry for each output file opened this session, added as the file is created and
     * drained by endSession.
     */
    private final List exportEntries = new ArrayList<>();

    CaptureExportProcessorDefault() {
        super(CaptureDataEntryRegistry.EntryProcessingType.DEFAULT);
    }

    /**
     * Writes one already-read entry into the events array, prefixed by a comma unless it is the
     * first event of that file; a read that produced no entry writes nothing, so comma state is
     * left untouched.
     */
    private void writeEntry(
            @NonNull CaptureDataEntryStreamReader.ReadEntryResult readResult,
            @NonNull JalvibexJsonSerializer jsonSerializer,
            final boolean isFirst
    ) {
        final JalvibexCaptureDataEntry entry;
        if ((entry = readResult.entry) == null) {
            return;
        }

        if (jsonSerializer == null) {
            return;
        }

        if (!isFirst) {
            jsonSerializer.putComma();
        }

        jsonSerializer.serialize(entry);
    }

    /**
     * Returns the cached serializer for the entry's type or creates one; the header is written
     * only on creation, and because creation caches the serializer, later calls for the same type
     * reuse it and never repeat the header. A null result makes process skip the stream.
     */
    @Nullable
    private JalvibexJsonSerializer getOrCreateSerializer(
            @NonNull JalvibexCaptureDataEntryInfo entryInfo
    ) {
        final String typeId = entryInfo.getTypeIdentifier();

        final JalvibexJsonSerializer fromMap;
        if ((fromMap = (JalvibexJsonSerializer) serializersByType.get(typeId)) != null) {
            return fromMap;
        }

        final JalvibexJsonSerializer fresh;
        if ((fresh = createSerializer(entryInfo)) == null) {
            JalvibexLogger.w("JalvibexCaptureExportPipelineDefault", "Failed to create output stream for: " + typeId);
        } else {
            writeHeader(fresh);
        }

        return fresh;
    }

    @Nullable
    private JalvibexJsonSerializer createSerializer(
            @NonNull JalvibexCaptureDataEntryInfo entryInfo
    ) {
        // For a type named "network" the file is named like "<16 random chars>.network.json"; this
        // bare name, not the full path, is what the export entry records.
        final String outputFileName =
                StringUtils.randomString(16) +
                "." +
                entryInfo.getTypeName() +
                ".json";

        final String typeId = entryInfo.getTypeIdentifier();
        final String outputFilePath;
        // If no path can be built, nothing is opened and no export entry is recorded for the type.
        if ((outputFilePath = FilenameUtils.concat(outputDirectory, outputFileName)) == null) {
            JalvibexLogger.w("JalvibexCaptureExportPipelineDefault",
                    "Failed to assemble output file path for: " + typeId);
            return null;
        }

        try {
            // Any existing file at the path is removed first, so the new output starts empty.
            FileUtils.deleteFile(outputFilePath);
            final JalvibexJsonSerializer serializer = new JalvibexJsonSerializer(
                    new BufferedOutputStream(FileUtils.openOutputStream(outputFilePath)));
            serializersByType.put(typeId, serializer);

            // The export entry is created only after the stream opened successfully, so listed
            // files always had a stream behind them.
            final JalvibexCaptureExportEntry exportEntry = entryFactory.createEntry(outputFileName,
                    entryInfo.getTypeName(), null, null);
            exportEntries.add(exportEntry);

            return serializer;
        } catch (Throwable error) {
            JalvibexLogger.e("JalvibexCaptureExportPipelineDefault", "Failed to create output stream for: " + typeId,
                    error);
            return null;
        }
    }

    /**
     * Opens the top-level object with a "version" key of 2 and leaves an "events" array open;
     * writeFooter must later close both for the file to be complete JSON.
     */
    private static void writeHeader(
            @NonNull JsonSerializer jsonSerializer
    ) {
        jsonSerializer.startObject();
        jsonSerializer.putKeyValue("version", 2);
        jsonSerializer.putComma();
        jsonSerializer.startArrayWithKey("events");
    }

    private static void writeFooter(
            @NonNull JsonSerializer jsonSerializer
    ) {
        jsonSerializer.endArray();
        jsonSerializer.endObject();
    }

    @Override
    public void postProcess() {
        final Collection values = serializersByType.values();

        for (Object serializerObj : values) {
            final JalvibexJsonSerializer serializer =
                    (JalvibexJsonSerializer) serializerObj;

            try {
                writeFooter(serializer);
            } catch (Throwable error) {
                JalvibexLogger.e("JalvibexCaptureExportPipelineDefault", "Failed to put ending JSON statements", error);
            }

            try {
                serializer.close();
            } catch (Throwable error) {
                JalvibexLogger.e("JalvibexCaptureExportPipelineDefault", "Failed to close JSON output stream", error);
            }
        }

        serializersByType.clear();
        typesWithEvents.clear();
    }

    @Override
    @NonNull
    public List<JalvibexCaptureExportEntry> endSession() {
        // Copies then clears under the lock, so the caller owns the returned list and the next
        // session starts with no entries.
        synchronized (exportEntries) {
            try {
                return new ArrayList<>(exportEntries);
            } finally {
                exportEntries.clear();
            }
        }
    }

    @Override
    public void close() {
        synchronized (exportEntries) {
            final Collection values = serializersByType.values();
            for (final Object serializerObj : values) {
                final JalvibexJsonSerializer serializer =
                        (JalvibexJsonSerializer) serializerObj;

                try {
                    serializer.close();
                } catch (Throwable ignored) {
                }
            }

            serializersByType.clear();
            typesWithEvents.clear();
            exportEntries.clear();
        }
    }

    @Override
    public void process(@NonNull CaptureDataEntryStreamDescriptor streamDescriptor) {
        final String typeId = streamDescriptor.getTypeIdentifier();
        final JalvibexCaptureDataEntry entry;
        // A type identifier with no known entry means the stream cannot be decoded, so the whole
        // stream is skipped.
        if ((entry = getEntryForTypeIdentifier(typeId)) == null) {
            JalvibexLogger.w("JalvibexCaptureExportPipelineDefault",
                    "Entry type not found: " + streamDescriptor.getTypeIdentifier());
            return;
        }

        // True until an event of this type has been written to the open file, so only events
        // after the first get a leading comma.
        boolean isFirst = !typesWithEvents.contains(typeId);

        // The registry's info supplies the type name used to name the output file.
        final JalvibexCaptureDataEntryInfo entryInfo =
                CaptureDataEntryRegistry.getInstance().get(typeId);
        final JalvibexJsonSerializer serializer;
        if ((serializer = getOrCreateSerializer(entryInfo)) == null) {
            JalvibexLogger.w("JalvibexCaptureExportPipelineDefault", "Failed to create output stream for: " + typeId);
            return;
        }

        // The reader is closed on every exit path; an error mid-stream drops the remaining events
        // of this stream but leaves the type's serializer open for later streams.
        try (CaptureDataEntryStreamReader reader = new CaptureDataEntryStreamReader(
                streamDescriptor.filePath)) {

            if (reader.open(streamDescriptor) == null) {
                JalvibexLogger.w("JalvibexCaptureExportPipelineDefault", "Failed to open input stream for: " + typeId);
                return;
            }

            reader.bindDeserializer(deserializer);

            boolean hasMore;
            // Raw-capable entries are piped straight from the stream into the JSON output without
            // building intermediate entries.
            final boolean hasRawData = entry.supportsPipingBinaryToJson();

            do {
                if (hasRawData) {

                    // In case of raw encoding, JSON header will be already written
                    // So let's put comma if needed at the start
                    if (!isFirst) {
                        // The comma goes before piping because the piped data is appended directly
                        // after whatever the array already holds.
                        serializer.putComma();
                    }

                    reader.pipeEntryData(entry, readResult, serializer);
                    isFirst = false;
                    typesWithEvents.add(typeId);
                } else {
                    reader.readEntry(entry, readResult);
                    // Failed or empty reads are skipped without marking the type, so the next
                    // successful event is still treated as first if nothing was written yet.
                    if (readResult.isSuccessful && readResult.entry != null) {
                        writeEntry(readResult, serializer, isFirst);
                        isFirst = false;
                        typesWithEvents.add(typeId);
                    }
                }

                // readResult is reused across iterations; the loop stops only when the reader
                // reports end of file.
                hasMore = !readResult.isEndOfFile;
            } while (hasMore);
        } catch (Throwable error) {
            JalvibexLogger.e("JalvibexCaptureExportPipelineDefault", "Failed to process data entries", error);
        }
    }

}
