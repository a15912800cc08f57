package com.jalvibex.library.shared.serialization.binary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Capture files hold entries as the capture streams write them (entry, Delimiter, entry) and are
 * read back entry by entry, skipping fields an entry does not read up to the Delimiter.
 */
public class BinarySerializationTest {
    /** Written like JalvibexCaptureDataEntryBase: timestamp, custom data, plus a trailing field. */
    public static final class Entry implements BinarySerializable {
        long timestamp;
        Map<String, Object> customData;

        @Override
        public void serialize(BinarySerializer serializer) throws IOException {
            serializer.serialize(timestamp);
            serializer.serialize(customData);
            serializer.serialize("a field this reader skips");
        }

        @Override
        public boolean deserialize(BinaryDeserializer deserializer, BinarySerializationField field) throws IOException {
            timestamp = deserializer.deserializeLong(0L);
            deserializer.deserializeNextField(field);
            customData = field.type == SerializationTypes.Map ? (Map) field.value : null;
            return true;
        }
    }

    @Test
    public void entriesWrittenWithDelimitersReadBack() throws IOException {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("name", "tap \u00e9");
        data.put("count", 3);
        data.put("ratio", 0.5d);
        data.put("list", Arrays.asList(1L, null, true));
        data.put("bytes", new byte[]{1, 2, 3});
        Entry first = new Entry();
        first.timestamp = 1700000000123L;
        first.customData = data;
        Entry second = new Entry();
        second.timestamp = -5L;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        JalvibexBinarySerializer serializer = new JalvibexBinarySerializer(null);
        serializer.useStream(out);
        serializer.serialize(first);
        out.write(SerializationTypes.Delimiter.value);
        serializer.serialize(second);

        InputStream in = new ByteArrayInputStream(out.toByteArray());
        JalvibexBinaryDeserializer deserializer = new JalvibexBinaryDeserializer();
        deserializer.useStream(in);
        deserializer.useFactory(new BinarySerializationFactory() {
            @Override
            public Map<Object, Object> createMap(int size) {
                return new TreeMap<>();
            }
        });
        BinarySerializationField field = new BinarySerializationField();

        Entry read = new Entry();
        assertTrue(deserializer.deserialize(read, field));
        while (field.type != SerializationTypes.Delimiter) {
            deserializer.deserializeField(in, field, true);
        }
        assertEquals(first.timestamp, read.timestamp);
        assertTrue(read.customData instanceof TreeMap);
        assertEquals("tap \u00e9", read.customData.get("name"));
        assertEquals(3, read.customData.get("count"));
        assertEquals(0.5d, read.customData.get("ratio"));
        assertEquals(Arrays.asList(1L, null, true), read.customData.get("list"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) read.customData.get("bytes"));

        assertTrue(deserializer.deserialize(read, field));
        assertEquals(-5L, read.timestamp);
        assertEquals(null, read.customData);
        deserializer.deserializeField(in, field, true);
        assertEquals(0, in.available());

        // Options are stored as bytes: a Serializable that is no BinarySerializable round-trips too.
        HashMap<String, Object> options = new HashMap<>();
        options.put("endpoint", "http://localhost:8080/");
        byte[] bytes = new JalvibexBinarySerializer().serializeToBytes(options);
        assertEquals(options, new JalvibexBinaryDeserializer(new ByteArrayInputStream(bytes)).deserializeInstance(HashMap.class));
    }
}
