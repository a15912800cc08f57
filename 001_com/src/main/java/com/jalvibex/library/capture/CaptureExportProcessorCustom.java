/*
 * Exports custom entry types by handing each entry to a JalvibexCaptureExporter, created by
 * reflection once per type identifier. process opens a descriptor's file and reads or pipes
 * entries until end of file. During the first pass it also records which descriptors each exporter
 * consumed. postProcess completes a pass on every exporter and replays the recorded files for
 * exporters that ask for another pass, repeating until none does. endSession gathers the exported
 * entries from all exporters and closes them, while close only closes them.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntryInfo;
import com.jalvibex.library.contracts.capture.JalvibexCaptureExportEntry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureExporter;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.serialization.json.JsonSerializer;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class CaptureExportProcessorCustom extends CaptureExportProcessor {
    /**
     * Keyed by type identifier, holding one exporter per type, created on first use.
     */
    private final Map exportersByType;
    /**
     * The files each exporter read in the first pass, replayed by postProcess in later passes.
     */
    private final Map descriptorsByExporter;
    private final Object lock = new Object();

    /**
     * Stays 1 during normal processing. postProcess raises it before each replay, which stops
     * process from recording the same descriptors again.
     */
    private int passCount = 1;

    CaptureExportProcessorCustom() {
        super(CaptureDataEntryRegistry.EntryProcessingType.CUSTOM);

        exportersByType = new HashMap<String, JalvibexCaptureExporter>();
        descriptorsByExporter = new HashMap<JalvibexCaptureExporter, List<CaptureDataEntryStreamDescriptor>>();
    }

    @Override
    public void startSession(@NonNull String snapshotId, @NonNull long[] timeRange, @NonNull String outputDirectory, boolean onlyPrimaryData,
                             @NonNull JalvibexCaptureExportEntry.Factory entryFactory, @NonNull OptionsContainer options) {
        super.startSession(snapshotId, timeRange, outputDirectory, onlyPrimaryData, entryFactory, options);

        // Reset so that descriptors are recorded again in the new session.
        passCount = 1;
    }

    @NonNull
    @Override
    public List<JalvibexCaptureExportEntry> endSession() {
        synchronized (lock) {
            List<JalvibexCaptureExportEntry> exportedEntries = new ArrayList<JalvibexCaptureExportEntry>();
            List<JalvibexCaptureExportEntry> entries;
            for (Object value : exportersByType.values()) {
                final JalvibexCaptureExporter exporter = (JalvibexCaptureExporter)value;
                entries = exporter.getExportedEntries();
                if (entries != null && !entries.isEmpty()) {
                    exportedEntries.addAll(entries);
                }
            }

            // This also clears both maps, so the next session creates fresh exporters.
            closeExporters();
            return exportedEntries;
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            closeExporters();
        }
    }

    @Override
    public void postProcess() {
        // Example: with exporters A and B, if only A needs another pass after the first
        // completePass, passCount becomes 2, A's recorded files are processed again and
        // completePass runs on A. If A still needs a pass, the loop repeats with passCount 3.
        List<JalvibexCaptureExporter> remainingExporters = new ArrayList<JalvibexCaptureExporter>(exportersByType.size());

        for (Object value : exportersByType.values()) {
            final JalvibexCaptureExporter exporter = (JalvibexCaptureExporter)value;
            exporter.completePass();
            if (exporter.needsAnotherPass()) {
                remainingExporters.add(exporter);
            }
        }

        while (!remainingExporters.isEmpty()) {
            // With nothing recorded there are no files to replay, so returning here keeps the loop
            // from running without end.
            if (descriptorsByExporter.isEmpty()) {
                JalvibexLogger.w("JalvibexCaptureExportPipelineCustom", "No exporter descriptors! This should never happen");
                return;
            }

            passCount++;

            for (JalvibexCaptureExporter remainingExporter : remainingExporters) {
                List<CaptureDataEntryStreamDescriptor> exporterDescriptors = (List<CaptureDataEntryStreamDescriptor>) descriptorsByExporter.get(remainingExporter);
                // Exporters with no recorded files are skipped but still get completePass below.
                if (exporterDescriptors == null || exporterDescriptors.isEmpty()) {
                    continue;
                }
                for (CaptureDataEntryStreamDescriptor descriptor : exporterDescriptors) {
                    // process finds the exporter again by type, so the replay reaches the same
                    // exporter instance.
                    process(descriptor);
                }
            }

            // A copy is iterated because remainingExporters is rebuilt with only the exporters
            // that still need a pass.
            List<JalvibexCaptureExporter> currentRemainingExporters = new ArrayList<JalvibexCaptureExporter>(remainingExporters);
            remainingExporters.clear();

            for (JalvibexCaptureExporter still : currentRemainingExporters) {
                still.completePass();
                if (still.needsAnotherPass()) {
                    remainingExporters.add(still);
                }
            }
        }
    }

    @Override
    public void process(@NonNull CaptureDataEntryStreamDescriptor descriptor) {
        final String type = descriptor.getTypeIdentifier();

        JalvibexCaptureDataEntry entry = getEntryForTypeIdentifier(type);
        if (entry == null) {
            JalvibexLogger.w("JalvibexCaptureExportPipelineCustom", "Entry type not found: " + descriptor.getTypeIdentifier());
            return;
        }

        JalvibexCaptureDataEntryInfo entryInfo = CaptureDataEntryRegistry.getInstance().get(type);
        JalvibexCaptureExporter exporter = getOrCreateExporter(entryInfo);
        if (exporter == null) {
            JalvibexLogger.w("JalvibexCaptureExportPipelineCustom", "Failed to create custom exporter");
            return;
        }

        // try-with-resources closes the reader on every path, including the early return.
        try (CaptureDataEntryStreamReader reader = new CaptureDataEntryStreamReader(descriptor.filePath)) {
            boolean opened = reader.open(descriptor) != null;
            if (!opened) {
                return;
            }

            // Bound after open so the shared deserializer is pointed at this file's stream.
            reader.bindDeserializer(deserializer);

            if (passCount <= 1) {
                List<CaptureDataEntryStreamDescriptor> exporterDescriptors = (List<CaptureDataEntryStreamDescriptor>) descriptorsByExporter.get(exporter);
                if (exporterDescriptors == null) {
                    exporterDescriptors = new ArrayList<CaptureDataEntryStreamDescriptor>();
                    descriptorsByExporter.put(exporter, exporterDescriptors);
                }
                exporterDescriptors.add(descriptor);
            }

            JsonSerializer serializer = null;
            // Entries are piped only when the entry supports it and the exporter supplies a
            // serializer. Otherwise each entry is deserialized and passed to processEntry.
            if (entry.supportsPipingBinaryToJson()) {
                serializer = exporter.getJsonSerializerForPiping();
            }

            boolean endOfFile;
            do {
                // Runs before every read, because the same entry instance is refilled each time.
                exporter.configureEntry(entry);

                if (serializer != null) {
                    reader.pipeEntryData(entry, readResult, serializer);
                } else {
                    reader.readEntry(entry, readResult);
                    if (readResult.isSuccessful) {
                        exportEntry(readResult, exporter);
                    }
                }

                // Only end of file ends the loop, so a failed read that is not at end of file
                // moves on to the next entry.
                endOfFile = readResult.isEndOfFile;
            } while (!endOfFile);
        } catch (Throwable t) {
            JalvibexLogger.e("JalvibexCaptureExportPipelineCustom", "Failed to process data entries", t);
        }
    }

    /**
     * Returns null when the type has no exporter class or construction fails. The no-argument
     * constructor is made accessible so non-public constructors work. initialize runs once per new
     * exporter, with the first two elements of the session time range.
     */
    private JalvibexCaptureExporter getOrCreateExporter(JalvibexCaptureDataEntryInfo entryInfo) {
        final String type = entryInfo.getTypeIdentifier();

        final Class exporterClass = entryInfo.getExporterClass();
        if (exporterClass == null) return null;

        JalvibexCaptureExporter exporter = (JalvibexCaptureExporter) exportersByType.get(type);
        if (exporter != null) return exporter;

        try {
            Constructor constructor = exporterClass.getDeclaredConstructor();
            if (!constructor.isAccessible()) {
                constructor.setAccessible(true);
            }
            exporter = (JalvibexCaptureExporter) constructor.newInstance();
        } catch (Throwable ex) {
            JalvibexLogger.e("JalvibexCaptureExportPipelineCustom", "Failed to create custom exporter", ex);
        }

        if (exporter != null) {
            exportersByType.put(type, exporter);
            exporter.initialize(timeRange[0], timeRange[1], outputDirectory, onlyPrimaryData, entryFactory, options);
        }
        return exporter;
    }

    private void closeExporters() {
        // A failure closing one exporter is logged and does not stop the others from closing.
        for (Object exporter : exportersByType.values()) {
            try {
                ((JalvibexCaptureExporter)exporter).close();
            } catch (Throwable ex) {
                JalvibexLogger.e("JalvibexCaptureExportPipelineCustom", "Failed to close custom exporter", ex);
            }
        }

        exportersByType.clear();
        descriptorsByExporter.clear();
    }

    /**
     * Errors from the exporter are logged, so one bad entry does not abort the rest of the file.
     */
    private void exportEntry(CaptureDataEntryStreamReader.ReadEntryResult readResult, JalvibexCaptureExporter exporter) {
        final JalvibexCaptureDataEntry entry = readResult.entry;
        if (entry == null) return;

        try {
            exporter.processEntry(entry);
        } catch (Throwable ex) {
            JalvibexLogger.e("JalvibexCaptureExportPipelineCustom", "Failed to export data entry", ex);
        }
    }
}
