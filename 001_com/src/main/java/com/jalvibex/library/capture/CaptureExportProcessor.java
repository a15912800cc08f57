/*
 * Base for processors that turn capture entry files into export entries. Each subclass is bound to
 * one processing type. startSession stores the session parameters and builds a fresh map of entry
 * instances for that type from the registry, and canProcess accepts only descriptors whose type
 * identifier is a key in that map. One deserializer and one ReadEntryResult are created per
 * processor and reused for every file it processes. Maps are created through a factory shared by
 * all processors. Subclasses implement process and endSession, and postProcess is an optional
 * hook.
 */
package com.jalvibex.library.capture;

import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureExportEntry;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.shared.serialization.binary.BinarySerializationFactory;
import com.jalvibex.library.shared.serialization.binary.JalvibexBinaryDeserializer;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

abstract class CaptureExportProcessor implements Closeable {
    private final CaptureDataEntryRegistry.EntryProcessingType entryProcessingType;

    /**
     * Stays null until startSession, so before a session the lookups return null or false.
     */
    private volatile Map entriesByType;
    /**
     * Created by the first constructor that finds it null, then shared by the deserializers of all
     * processors.
     */
    private static volatile DeserializationFactoryImpl deserializationFactory;

    protected String snapshotId;
    protected boolean onlyPrimaryData;
    protected long[] timeRange;
    protected String outputDirectory;
    protected OptionsContainer options;
    protected JalvibexCaptureExportEntry.Factory entryFactory;

    protected final JalvibexBinaryDeserializer deserializer;
    protected final CaptureDataEntryStreamReader.ReadEntryResult readResult;

    protected CaptureExportProcessor(@NonNull CaptureDataEntryRegistry.EntryProcessingType entryProcessingType) {
        this.entryProcessingType = entryProcessingType;

        readResult = new CaptureDataEntryStreamReader.ReadEntryResult();

        deserializer = new JalvibexBinaryDeserializer();
        if (deserializationFactory == null) {
            deserializationFactory = new DeserializationFactoryImpl();
        }
        deserializer.useFactory(deserializationFactory);
    }

    public void startSession(
            @NonNull String snapshotId,
            @NonNull long[] timeRange,
            @NonNull String outputDirectory,
            boolean onlyPrimaryData,
            @NonNull JalvibexCaptureExportEntry.Factory entryFactory,
            @NonNull OptionsContainer options)
    {
        this.snapshotId = snapshotId;
        this.timeRange = timeRange;
        this.outputDirectory = outputDirectory;
        this.onlyPrimaryData = onlyPrimaryData;
        this.entryFactory = entryFactory;
        this.options = options;

        entriesByType = CaptureDataEntryRegistry.getInstance().createInstantiatedMap(entryProcessingType);
    }

    public abstract List<JalvibexCaptureExportEntry> endSession();

    /**
     * Returns the pre-built instance for a type. The same instance is refilled for every entry of
     * that type instead of a new one being allocated.
     */
    protected JalvibexCaptureDataEntry getEntryForTypeIdentifier(@NonNull String type) {
        if (entriesByType != null) {
            //noinspection SuspiciousMethodCalls
            return (JalvibexCaptureDataEntry) entriesByType.get(type);
        }
        return null;
    }

    protected boolean hasEntryForTypeIdentifier(@NonNull String type) {
        return entriesByType != null && entriesByType.containsKey(type);
    }

    /**
     * A null descriptor, or one whose type is not in the session map, is rejected.
     */
    public boolean canProcess(@Nullable CaptureDataEntryStreamDescriptor descriptor) {
        return (descriptor != null) && hasEntryForTypeIdentifier(descriptor.getTypeIdentifier());
    }

    public abstract void process(@NonNull CaptureDataEntryStreamDescriptor descriptor);

    /**
     * Does nothing by default. Subclasses override it to run work after all files have been
     * processed.
     */
    public void postProcess() {
    }

    /**
     * Makes deserialized maps Android ArrayMaps, presized to the entry count the deserializer
     * passes.
     */
    private static final class DeserializationFactoryImpl extends BinarySerializationFactory {

        @NonNull
        @Override
        public Map<Object, Object> createMap(int size) {
            return new ArrayMap<>(size);
        }
    }
}
