package com.jalvibex.library.shared.serialization.binary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Reads what JalvibexBinarySerializer writes. Maps are made by the factory in use (HashMap by
 * default), lists as ArrayList, sets as HashSet; a nested BinarySerializable is rebuilt through
 * its no-argument constructor, and a class that cannot be found or built reads as null.
 */
public final class JalvibexBinaryDeserializer implements BinaryDeserializer, Closeable {
    private static final BinarySerializationFactory defaultFactory = new BinarySerializationFactory();

    @Nullable private InputStream stream;
    @Nullable private DataInputStream input;
    @NonNull private BinarySerializationFactory factory = defaultFactory;
    private final BinarySerializationField scratchField = new BinarySerializationField();

    public JalvibexBinaryDeserializer() {
    }

    public JalvibexBinaryDeserializer(@Nullable InputStream stream) {
        useStream(stream);
    }

    public void useStream(@Nullable InputStream stream) {
        this.stream = stream;
        this.input = stream == null ? null : new DataInputStream(stream);
    }

    public void useFactory(@Nullable BinarySerializationFactory factory) {
        this.factory = factory != null ? factory : defaultFactory;
    }

    @NonNull
    public BinaryDeserializer getDeserializer() {
        return this;
    }

    /**
     * Reads one top-level record into the object, as written by
     * JalvibexBinarySerializer.serialize(BinarySerializable).
     */
    public boolean deserialize(@NonNull BinarySerializable object, @NonNull BinarySerializationField field) throws IOException {
        field.reset();
        return object.deserialize(this, field);
    }

    /**
     * Reads a value written by JalvibexBinarySerializer.serializeToBytes: a BinarySerializable type
     * is built and filled from the record, any other type is read as one field.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T deserializeInstance(@NonNull Class<T> type) throws IOException {
        if (BinarySerializable.class.isAssignableFrom(type)) {
            final T instance = newInstance(type);
            if (instance == null) {
                throw new IOException("Cannot create " + type.getName());
            }
            final BinarySerializationField field = new BinarySerializationField();
            return deserialize((BinarySerializable) instance, field) ? instance : null;
        }
        final BinarySerializationField field = new BinarySerializationField();
        deserializeNextField(field);
        return type.isInstance(field.value) ? (T) field.value : null;
    }

    @Override
    public long deserializeLong(long defaultValue) throws IOException {
        deserializeNextField(scratchField);
        final Object value = scratchField.value;
        scratchField.reset();
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    @Override
    public void deserializeNextField(@NonNull BinarySerializationField field) throws IOException {
        readField(in(), field, false);
    }

    /**
     * Reads one field from the given stream.
     *
     * @param skipValue when true the field is consumed but its value is not built (left null)
     */
    public void deserializeField(@NonNull InputStream source, @NonNull BinarySerializationField field, boolean skipValue) throws IOException {
        final DataInputStream data = (source == stream && input != null) ? input : new DataInputStream(source);
        readField(data, field, skipValue);
    }

    private void readField(DataInputStream data, BinarySerializationField field, boolean skipValue) throws IOException {
        final int tag = data.read();
        if (tag < 0) {
            throw new EOFException();
        }
        final SerializationTypes type = SerializationTypes.fromValue(tag);
        if (type == null) {
            throw new StreamCorruptedException("Unknown field type " + tag);
        }
        field.type = type;
        field.value = readValue(data, type, skipValue);
    }

    @Nullable
    private Object readValue(DataInputStream data, SerializationTypes type, boolean skip) throws IOException {
        switch (type) {
            case Delimiter:
            case Null:
            case ObjectEnd:
                return null;
            case Boolean:
                return data.readBoolean();
            case Byte:
                return data.readByte();
            case Short:
                return data.readShort();
            case Int:
                return data.readInt();
            case Long:
                return data.readLong();
            case Float:
                return data.readFloat();
            case Double:
                return data.readDouble();
            case Char:
                return data.readChar();
            case String: {
                final byte[] bytes = readBytes(data);
                return skip ? null : new String(bytes, StandardCharsets.UTF_8);
            }
            case ByteArray: {
                final byte[] bytes = readBytes(data);
                return skip ? null : bytes;
            }
            case Map: {
                final int size = readCount(data);
                final Map<Object, Object> map = skip ? null : factory.createMap(size);
                final BinarySerializationField item = new BinarySerializationField();
                for (int i = 0; i < size; i++) {
                    readField(data, item, skip);
                    final Object key = item.value;
                    readField(data, item, skip);
                    if (map != null) map.put(key, item.value);
                }
                return map;
            }
            case List:
            case Set: {
                final int size = readCount(data);
                final List<Object> list = skip ? null : new ArrayList<>(size);
                final BinarySerializationField item = new BinarySerializationField();
                for (int i = 0; i < size; i++) {
                    readField(data, item, skip);
                    if (list != null) list.add(item.value);
                }
                if (list == null) return null;
                if (type == SerializationTypes.Set) {
                    return new HashSet<>(list);
                }
                return list;
            }
            case Object:
                return readObject(data, skip);
            case Serializable: {
                final byte[] bytes = readBytes(data);
                if (skip) return null;
                try (ObjectInputStream objectStream = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                    return objectStream.readObject();
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
            default:
                throw new StreamCorruptedException("Unhandled field type " + type);
        }
    }

    @Nullable
    private Object readObject(DataInputStream data, boolean skip) throws IOException {
        final String className = new String(readBytes(data), StandardCharsets.UTF_8);
        BinarySerializable object = null;
        if (!skip) {
            try {
                final Object instance = newInstance(Class.forName(className));
                if (instance instanceof BinarySerializable) {
                    object = (BinarySerializable) instance;
                }
            } catch (ClassNotFoundException ignored) {
            }
        }

        final BinarySerializationField field = new BinarySerializationField();
        if (object != null) {
            // The object reads from the bound stream, so it must be the one being read here.
            final InputStream previousStream = stream;
            final DataInputStream previousInput = input;
            input = data;
            try {
                if (!object.deserialize(this, field)) {
                    object = null;
                }
            } finally {
                input = previousInput;
                stream = previousStream;
            }
        }
        // Skips what the object did not read, up to its end marker.
        while (field.type != SerializationTypes.ObjectEnd) {
            readField(data, field, true);
        }
        return object;
    }

    @Nullable
    private static <T> T newInstance(Class<T> type) {
        try {
            final Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    private static int readCount(DataInputStream data) throws IOException {
        final int count = data.readInt();
        if (count < 0) {
            throw new StreamCorruptedException("Negative count " + count);
        }
        return count;
    }

    private static byte[] readBytes(DataInputStream data) throws IOException {
        final byte[] bytes = new byte[readCount(data)];
        data.readFully(bytes);
        return bytes;
    }

    private DataInputStream in() throws IOException {
        if (input == null) {
            throw new IOException("No input stream bound");
        }
        return input;
    }

    @Override
    public void close() throws IOException {
        final InputStream current = stream;
        stream = null;
        input = null;
        if (current != null) {
            current.close();
        }
    }
}
