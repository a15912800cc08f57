/*
 * Base for pooled capture entries that hold a timestamp, an optional custom-data map and a flag
 * for bypassing a timing check. An entry goes back to its provider through recycle, which first
 * resets it and then reaches the provider only through a weak reference that setOwningPool sets
 * once. The binary form is the timestamp followed by the custom map, and deserialize and
 * pipeBinaryToJsonBase read it back in that order. The JSON form writes "timestamp" and then each
 * custom-data pair as a key at the same level.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataProvider;
import com.jalvibex.library.shared.serialization.binary.BinaryDeserializer;
import com.jalvibex.library.shared.serialization.binary.BinarySerializationField;
import com.jalvibex.library.shared.serialization.binary.BinarySerializer;
import com.jalvibex.library.shared.serialization.binary.SerializationTypes;
import com.jalvibex.library.shared.serialization.json.JsonSerializer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

public abstract class JalvibexCaptureDataEntryBase implements JalvibexCaptureDataEntry {
    private static final long serialVersionUID = 1L;

    public long timestamp;
    @Nullable public Map<String, Object> customData;
    /**
     * Cleared to false again by reset, so a recycled entry never carries the flag into its next
     * use.
     */
    public boolean bypassTimingCheck = false;

    /**
     * Weak so that a pooled entry does not keep its provider reachable; transient so that it is
     * left out of Java serialization.
     */
    private transient WeakReference owningPoolRef;

    @Override
    public void reset() {
        timestamp = 0;
        customData = null;
        bypassTimingCheck = false;
    }

    @Override
    public void recycle() {
        // Reset runs before the pool lookup, so an entry is cleared even when it has no live
        // provider to go back to.
        reset();

        // Entries that never had a pool set are only reset and then left for the garbage
        // collector.
        if (owningPoolRef == null) {
            return;
        }

        JalvibexCaptureDataProvider provider = (JalvibexCaptureDataProvider)owningPoolRef.get();
        if (provider == null) {
            return;
        }

        // The provider may still discard the entry, for example when its pool is already full.
        provider.returnEntry(this);
    }

    @Override
    public void setOwningPool(@Nullable JalvibexCaptureDataProvider<?> hostingComponent) {
        // Only the first call has any effect, and later calls with another provider are ignored. A
        // first call with null still sets an empty reference, so recycle then never hands the
        // entry back.
        if (owningPoolRef == null) {
            owningPoolRef = new WeakReference(hostingComponent);
        }
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Nullable
    @Override
    public Map<String, Object> getCustomData() {
        return customData;
    }

    @Override
    public void setCustomData(@Nullable Map<String, Object> data) {
        this.customData = data;
    }

    @Override
    public boolean bypassTimingCheck() {
        return bypassTimingCheck;
    }

    @Override
    public void setBypassTimingCheck(boolean bypass) {
        this.bypassTimingCheck = bypass;
    }

    @Nullable
    protected final Map<String, Object> pipeBinaryToJsonBase(@NonNull BinaryDeserializer deserializer,
                                                             @NonNull BinarySerializationField entryContainer,
                                                             @NonNull JsonSerializer serializer,
                                                             boolean writeAttributes) throws IOException {
        // Reads the layout written by serialize(BinarySerializer): a long timestamp, then one
        // field that should hold a map.
        long messageTimestamp = deserializer.deserializeLong(0L);
        serializer.putKeyValue("timestamp", messageTimestamp, false);

        deserializer.deserializeNextField(entryContainer);
        // The timestamp is already in the JSON by this point, so a missing or non-map field
        // returns null with only "timestamp" written.
        if (entryContainer.type != SerializationTypes.Map
                || entryContainer.value == null) {
            return null;
        }

        Map<String, Object> customData = (Map)entryContainer.value;
        // With writeAttributes false the map is still read and returned, so a subclass can use it
        // without writing it out.
        if (writeAttributes) {
            for (Map.Entry<String, Object> entry : customData.entrySet()) {
                serializer.putKeyValue(entry.getKey(), entry.getValue(), true);
            }
        }

        return customData;
    }

    @Override
    public void serialize(@NonNull JsonSerializer serializer) {
        serializer.startObject();
        serializeJsonBase(serializer);
        serializer.endObject();
    }

    protected final void serializeJsonBase(@NonNull JsonSerializer serializer) {
        serializer.putKeyValue("timestamp", timestamp, false);

        if (customData == null) {
            return;
        }

        for (Map.Entry<String, Object> entry : customData.entrySet()) {
            serializer.putKeyValue(entry.getKey(), entry.getValue(), true);
        }
    }

    @Override
    public void serialize(@NonNull BinarySerializer serializer) throws IOException {
        // The write order must match deserialize and pipeBinaryToJsonBase, which read the long
        // first and the map second.
        serializer.serialize(timestamp);
        serializer.serialize(customData);
    }

    @Override
    public boolean deserialize(@NonNull BinaryDeserializer deserializer, @NonNull BinarySerializationField entryContainer) throws IOException {
        // Resetting first means a stream without a map leaves customData null instead of keeping a
        // stale map.
        reset();
        timestamp = deserializer.deserializeLong(0L);
        deserializer.deserializeNextField(entryContainer);

        if (entryContainer.type != SerializationTypes.Map || entryContainer.value == null) {
            // This method returns true on both paths, including when no map is present.
            return true;
        }

        customData = (Map)entryContainer.value;
        return true;
    }
}
