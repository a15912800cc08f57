/*
 * Implements JsonSerializer by forwarding every call to a JsonWriter built over one OutputStream,
 * returning the writer's boolean result unchanged. A JsonSerializable object writes itself by
 * making these calls. The static serialize hands it a new wrapper per call, and the instance
 * serialize hands it the underlying writer directly. Neither form flushes or closes the
 * destination, so the caller uses flushStream, closeStream or close afterwards.
 */
package com.jalvibex.library.shared.serialization.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public final class JalvibexJsonSerializer implements JsonSerializer, Closeable {
    /**
     * Nothing here flushes or closes the destination; the caller keeps ownership of it.
     */
    public static void serialize(@NonNull final JsonSerializable object, @NonNull final OutputStream destination) throws IOException {
        object.serialize(new JalvibexJsonSerializer(destination));
    }

    /**
     * Any Throwable, Errors included, becomes false, and output written before the failure stays
     * in the destination.
     */
    public static boolean serializeSafe(@NonNull final JsonSerializable object, @NonNull final OutputStream destination) {
        try {
            serialize(object, destination);
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    private final JsonWriter writer;

    public JalvibexJsonSerializer(@NonNull final OutputStream destination) {
        this.writer = new JsonWriter(destination);
    }

    /**
     * Both stream methods act on the writer's stream directly, while close goes through the
     * writer.
     */
    public void flushStream() throws IOException {
        this.writer.getStream().flush();
    }

    public void closeStream() throws IOException {
        this.writer.getStream().close();
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean serialize(@NonNull final JsonSerializable object) {
        try {
            object.serialize(writer);
            return true;
        } catch (Throwable ignored) {}
        return false;
    }

    @Override
    public boolean startObject() {
        return writer.startObject();
    }

    @Override
    public boolean endObject() {
        return writer.endObject();
    }

    @Override
    public boolean startArray() {
        return writer.startArray();
    }

    @Override
    public boolean endArray() {
        return writer.endArray();
    }

    @Override
    public boolean putComma() {
        return writer.putComma();
    }

    @Override
    public boolean putColon() {
        return writer.putColon();
    }

    @Override
    public boolean putRawValue(@Nullable final Object value) {
        return writer.putRawValue(value);
    }

    @Override
    public boolean putKeyValue(@NonNull final String key, @Nullable final Object value) {
        return writer.putKeyValue(key, value);
    }

    @Override
    public boolean putKeyValue(@NonNull final String key, @Nullable final Object value, final boolean withPrecedingComma) {
        return writer.putKeyValue(key, value, withPrecedingComma);
    }

    @Override
    public boolean startArrayWithKey(@NonNull final String key) {
        return writer.startArrayWithKey(key);
    }

    @Override
    public boolean startArrayWithKey(@NonNull final String key, final boolean withPrecedingComma) {
        return writer.startArrayWithKey(key, withPrecedingComma);
    }

    @Override
    public boolean startObjectWithKey(@NonNull final String key) {
        return writer.startObjectWithKey(key);
    }

    @Override
    public boolean startObjectWithKey(@NonNull final String key, final boolean withPrecedingComma) {
        return writer.startObjectWithKey(key, withPrecedingComma);
    }

    @Override
    public boolean startStringValue() {
        return writer.startStringValue();
    }

    @Override
    public boolean putStringValuePart(@NonNull final CharSequence string) {
        return writer.putStringValuePart(string);
    }

    @Override
    public boolean endStringValue() {
        return writer.endStringValue();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
