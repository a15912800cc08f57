/*
 * Exports a stored snapshot by feeding each captured stream file to one of two processors and
 * collecting the export entries they produce, plus one for the internal log file. All public
 * export methods funnel into exportSnapshotInternal; the resource variant keeps only streams of
 * one type identifier. Both processors go through the same sequence: startSession, process for
 * each matching file, postProcess, endSession. close closes both processors.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.contracts.capture.JalvibexCaptureExportEntry;
import com.jalvibex.library.contracts.capture.JalvibexCapturePartInfo;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.StringUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class CaptureExporter implements Closeable {

    /**
     * Each stream file goes to the default processor if it accepts it, otherwise to the custom
     * one, never both.
     */
    private final CaptureExportProcessor defaultProcessor;
    private final CaptureExportProcessor customProcessor;

    public CaptureExporter() {
        defaultProcessor = new CaptureExportProcessorDefault();
        customProcessor = new CaptureExportProcessorCustom();
    }

    /**
     * Stream files are processed only when snapshotRange[0] < snapshotRange[1]; a range such as
     * {5, 5} or {10, 3} skips them and exports only the internal logs. The returned list holds
     * default entries, then custom entries, then the internal log entry if written.
     */
    private List exportSnapshotInternal(
            @NonNull final String snapshotId,
            @NonNull final long[] snapshotRange,
            @NonNull final String outputFolder,
            @NonNull final JalvibexCaptureExportEntry.Factory entryFactory,
            @Nullable final String resourceTypeId,
            @Nullable OptionsContainer optionsContainer
    ) {
        final List exportEntries = new ArrayList();
        if (snapshotRange[0] < snapshotRange[1]) {
            final String snapshotPartsFolderPath = CaptureFileStorage.getInstance().getSnapshotPartsFolderPath(snapshotId);
            final JalvibexCapturePartInfo[] parts;
            // Returning here also skips the internal log export, so an empty snapshot yields an
            // empty list.
            if ((parts = CapturePartManagerImpl.getPartsFromDirectory(snapshotPartsFolderPath)) == null || parts.length == 0) {
                JalvibexLogger.w("CaptureExporter", "No parts found in " + snapshotPartsFolderPath);
                return exportEntries;
            }

            // A non-empty resource type identifier switches both processors into resource-only
            // mode; the same identifier also filters files in processParts.
            final boolean resourceOnly = !StringUtils.isNullOrEmpty(resourceTypeId);

            // Without explicit options, the environment's global options are used.
            if (optionsContainer == null) {
                optionsContainer = JalvibexEnvironment.getInstance().getOptions();
            }

            defaultProcessor.startSession(
                    snapshotId, snapshotRange, outputFolder, resourceOnly, entryFactory, optionsContainer);
            customProcessor.startSession(
                    snapshotId, snapshotRange, outputFolder, resourceOnly, entryFactory, optionsContainer);

            processParts(parts, snapshotPartsFolderPath, resourceTypeId);

            // postProcess must come before endSession so every output file is terminated and
            // closed before its entry is returned.
            defaultProcessor.postProcess();
            customProcessor.postProcess();

            exportEntries.addAll(defaultProcessor.endSession());
            exportEntries.addAll(customProcessor.endSession());
        }

        exportInternalLogs(outputFolder, entryFactory, exportEntries);
        return exportEntries;
    }

    /**
     * Walks the parts in array order and, within each part folder, every file as listed by the
     * file system; empty or unreadable folders and undecodable files are logged and skipped.
     */
    private void processParts(
            @NonNull JalvibexCapturePartInfo[] parts,
            @NonNull String folderPath,
            @Nullable String resourceTypeId
    ) {
        for (JalvibexCapturePartInfo part : parts) {
            final File partFolder = new File(folderPath, CaptureFileStorage.getPartFolderBaseName(part.getNumber()));
            final File[] files;
            if ((files = partFolder.listFiles()) == null || files.length == 0) {
                JalvibexLogger.w("CaptureExporter", "Empty part folder: [" + partFolder + "].");
                continue;
            }

            for (File file : files) {
                // Files whose names end in "bgsmeta" are not stream files and are never passed to
                // the processors.
                if (file.getName().endsWith("bgsmeta")) {
                    continue;
                }

                final CaptureDataEntryStreamDescriptor streamDescriptor;
                if ((streamDescriptor = CaptureDataEntryStreamDescriptor.readFromFile(file.getAbsolutePath()))
                        == null) {
                    JalvibexLogger.w("CaptureExporter", "Failed to read descriptor for file: [" + file + "]");
                    continue;
                }

                // In resource mode, streams of any other type identifier are dropped before
                // reaching a processor.
                if (!StringUtils.isNullOrEmpty(resourceTypeId)) {
                    if (!resourceTypeId.equals(streamDescriptor.typeIdentifier)) {
                        continue;
                    }
                }

                // Files that neither processor accepts are skipped without a log entry.
                if (defaultProcessor.canProcess(streamDescriptor)) {
                    defaultProcessor.process(streamDescriptor);
                } else if (customProcessor.canProcess(streamDescriptor)) {
                    customProcessor.process(streamDescriptor);
                }
            }
        }
    }

    /**
     * Writes internal logs to "<16 random chars>.log.internal.json" and adds an entry under type
     * name "log.internal" only if exportLogs reports success; any exception is logged and the list
     * is left unchanged.
     */
    private static void exportInternalLogs(
            @NonNull String outputDirectory,
            @NonNull JalvibexCaptureExportEntry.Factory entryFactory,
            @NonNull List exportEntries
    ) {
        final File outputFile = new File(outputDirectory,
                StringUtils.randomString(16) + ".log.internal.json");

        try {
            if (CaptureInternalLogs.getInstance().exportLogs(outputFile.getAbsolutePath())) {
                exportEntries.add(entryFactory.createEntry(outputFile.getName(),
                        "log.internal", null,
                        null));
            }
        } catch (Throwable error) {
            JalvibexLogger.e("CaptureExporter", "Failed to export internal logs", error);
        }
    }

    /**
     * Exports only streams of resourceTypeId; an empty identifier behaves like a full export.
     */
    @NonNull
    public List<JalvibexCaptureExportEntry> exportSnapshotResource(
            @NonNull String snapshotId,
            @NonNull long[] snapshotRange,
            @NonNull String resourceTypeId,
            @NonNull String outputFolder,
            @NonNull JalvibexCaptureExportEntry.Factory entryFactory,
            @Nullable OptionsContainer optionsContainer
    ) {
        return exportSnapshotInternal(snapshotId,
                snapshotRange,
                outputFolder,
                entryFactory,
                resourceTypeId, optionsContainer);
    }

    @NonNull
    public List<JalvibexCaptureExportEntry> exportSnapshot(
            @NonNull String snapshotId,
            @NonNull long[] snapshotRange,
            @NonNull String outputFolder,
            @NonNull JalvibexCaptureExportEntry.Factory entryFactory,
            @Nullable OptionsContainer optionsContainer
    ) {
        return exportSnapshotInternal(snapshotId,
                snapshotRange,
                outputFolder,
                entryFactory,
                null, optionsContainer);
    }

    /**
     * Writes into the snapshot's storage export folder and uses the environment's options.
     */
    @NonNull
    public List<JalvibexCaptureExportEntry> exportSnapshot(
            @NonNull String snapshotId,
            @NonNull long[] snapshotRange,
            @NonNull JalvibexCaptureExportEntry.Factory entryFactory
    ) {
        final String outputFolderPath = CaptureFileStorage.getInstance().getSnapshotExportFolderPath(
                snapshotId);
        return exportSnapshotInternal(snapshotId,
                snapshotRange,
                outputFolderPath,
                entryFactory,
                null, null);
    }

    @Override
    public void close() throws IOException {
        defaultProcessor.close();
        customProcessor.close();
    }
}
