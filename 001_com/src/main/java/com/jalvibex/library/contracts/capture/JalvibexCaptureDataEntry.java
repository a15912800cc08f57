package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.Poolable;
import com.jalvibex.library.shared.serialization.binary.BinaryDeserializer;
import com.jalvibex.library.shared.serialization.binary.BinarySerializable;
import com.jalvibex.library.shared.serialization.binary.BinarySerializationField;
import com.jalvibex.library.shared.serialization.json.JsonSerializable;
import com.jalvibex.library.shared.serialization.json.JsonSerializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * One captured value. Entries are pooled by the provider that created them.
 */
@Keep
public interface JalvibexCaptureDataEntry extends Poolable<JalvibexCaptureDataProvider<?>>, BinarySerializable, JsonSerializable, Serializable {
    void reset();

    long getTimestamp();

    void setTimestamp(long timestamp);

    @Nullable
    Map<String, Object> getCustomData();

    void setCustomData(@Nullable Map<String, Object> data);

    boolean bypassTimingCheck();

    void setBypassTimingCheck(boolean bypass);

    /**
     * Entries that can write their binary record straight to JSON override both methods; the
     * default reads the record into this entry and writes it out.
     */
    default boolean supportsPipingBinaryToJson() {
        return false;
    }

    default void pipeBinaryToJson(@NonNull BinaryDeserializer deserializer, @NonNull BinarySerializationField entryContainer,
                                  @NonNull JsonSerializer serializer) throws IOException {
        if (deserialize(deserializer, entryContainer)) {
            serialize(serializer);
        }
    }
}
