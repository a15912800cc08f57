package com.jalvibex.library.shared.serialization.binary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Writes the format of SerializationTypes to the stream it is bound to. A BinarySerializable given
 * at the top level is written as its bare fields (one record, as in a capture file, where the
 * caller puts a Delimiter between records); one nested in a value is wrapped as an Object field.
 * Read back with JalvibexBinaryDeserializer.
 */
public final class JalvibexBinarySerializer implements BinarySerializer, Closeable {
    @Nullable private DataOutputStream output;
    private int depth;

    public JalvibexBinarySerializer() {
        this(null);
    }

    public JalvibexBinarySerializer(@Nullable OutputStream stream) {
        useStream(stream);
    }

    /**
     * Binds the serializer to another stream; the previous one is left open.
     */
    public void useStream(@Nullable OutputStream stream) {
        output = stream == null ? null : new DataOutputStream(stream);
    }

    /**
     * Writes the object's fields as one top-level record.
     */
    public void serialize(@NonNull BinarySerializable object) throws IOException {
        if (depth > 0) {
            serializeNested(object);
            return;
        }
        depth++;
        try {
            object.serialize(this);
        } finally {
            depth--;
        }
    }

    /**
     * Serializes one value (a BinarySerializable as its bare fields) into a new byte array; the
     * bound stream is kept.
     */
    @NonNull
    public byte[] serializeToBytes(@Nullable Object value) throws IOException {
        final DataOutputStream previous = output;
        final int previousDepth = depth;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
        output = new DataOutputStream(bytes);
        depth = 0;
        try {
            if (value instanceof BinarySerializable) {
                serialize((BinarySerializable) value);
            } else {
                serialize(value);
            }
            output.flush();
            return bytes.toByteArray();
        } finally {
            output = previous;
            depth = previousDepth;
        }
    }

    @Override
    public void serialize(long value) throws IOException {
        final DataOutputStream out = out();
        out.writeByte(SerializationTypes.Long.value);
        out.writeLong(value);
    }

    @Override
    public void serialize(@Nullable Object value) throws IOException {
        final DataOutputStream out = out();
        if (value == null) {
            out.writeByte(SerializationTypes.Null.value);
        } else if (value instanceof Boolean) {
            out.writeByte(SerializationTypes.Boolean.value);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Byte) {
            out.writeByte(SerializationTypes.Byte.value);
            out.writeByte((Byte) value);
        } else if (value instanceof Short) {
            out.writeByte(SerializationTypes.Short.value);
            out.writeShort((Short) value);
        } else if (value instanceof Integer) {
            out.writeByte(SerializationTypes.Int.value);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            serialize(((Long) value).longValue());
        } else if (value instanceof Float) {
            out.writeByte(SerializationTypes.Float.value);
            out.writeFloat((Float) value);
        } else if (value instanceof Double) {
            out.writeByte(SerializationTypes.Double.value);
            out.writeDouble((Double) value);
        } else if (value instanceof Character) {
            out.writeByte(SerializationTypes.Char.value);
            out.writeChar((Character) value);
        } else if (value instanceof String) {
            out.writeByte(SerializationTypes.String.value);
            writeBytes(((String) value).getBytes(StandardCharsets.UTF_8));
        } else if (value instanceof byte[]) {
            out.writeByte(SerializationTypes.ByteArray.value);
            writeBytes((byte[]) value);
        } else if (value instanceof BinarySerializable) {
            serializeNested((BinarySerializable) value);
        } else if (value instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>) value;
            out.writeByte(SerializationTypes.Map.value);
            out.writeInt(map.size());
            depth++;
            try {
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    serialize(entry.getKey());
                    serialize(entry.getValue());
                }
            } finally {
                depth--;
            }
        } else if (value instanceof List || value instanceof Set) {
            final Collection<?> collection = (Collection<?>) value;
            out.writeByte(value instanceof Set ? SerializationTypes.Set.value : SerializationTypes.List.value);
            out.writeInt(collection.size());
            depth++;
            try {
                for (Object item : collection) {
                    serialize(item);
                }
            } finally {
                depth--;
            }
        } else if (value instanceof java.io.Serializable) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream(128);
            try (ObjectOutputStream objectStream = new ObjectOutputStream(bytes)) {
                objectStream.writeObject(value);
            }
            out.writeByte(SerializationTypes.Serializable.value);
            writeBytes(bytes.toByteArray());
        } else {
            throw new NotSerializableException(value.getClass().getName());
        }
    }

    private void serializeNested(BinarySerializable object) throws IOException {
        final DataOutputStream out = out();
        out.writeByte(SerializationTypes.Object.value);
        writeBytes(object.getClass().getName().getBytes(StandardCharsets.UTF_8));
        depth++;
        try {
            object.serialize(this);
        } finally {
            depth--;
        }
        out.writeByte(SerializationTypes.ObjectEnd.value);
    }

    private void writeBytes(byte[] bytes) throws IOException {
        final DataOutputStream out = out();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private DataOutputStream out() throws IOException {
        if (output == null) {
            throw new IOException("No output stream bound");
        }
        return output;
    }

    /**
     * Flushes and releases the bound stream; closing it stays with its owner.
     */
    @Override
    public void close() throws IOException {
        final DataOutputStream out = output;
        output = null;
        if (out != null) {
            out.flush();
        }
    }
}
