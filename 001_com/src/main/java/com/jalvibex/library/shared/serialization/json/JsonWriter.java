package com.jalvibex.library.shared.serialization.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes JSON tokens as UTF-8 straight to the stream, without buffering of its own. It keeps no
 * state: callers place commas themselves (putComma or the withPrecedingComma flag). Every method
 * returns false when the stream fails.
 */
public final class JsonWriter implements JsonSerializer, Closeable {
    private final OutputStream stream;

    public JsonWriter(@NonNull OutputStream stream) {
        this.stream = stream;
    }

    @NonNull
    public OutputStream getStream() {
        return stream;
    }

    private boolean write(@NonNull String text) {
        try {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean startObject() {
        return write("{");
    }

    @Override
    public boolean endObject() {
        return write("}");
    }

    @Override
    public boolean startArray() {
        return write("[");
    }

    @Override
    public boolean endArray() {
        return write("]");
    }

    @Override
    public boolean putComma() {
        return write(",");
    }

    @Override
    public boolean putColon() {
        return write(":");
    }

    @Override
    public boolean putRawValue(@Nullable Object value) {
        try {
            writeValue(value);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean putKeyValue(@NonNull String key, @Nullable Object value) {
        return putKeyValue(key, value, false);
    }

    @Override
    public boolean putKeyValue(@NonNull String key, @Nullable Object value, boolean withPrecedingComma) {
        try {
            writeKey(key, withPrecedingComma);
            writeValue(value);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean startArrayWithKey(@NonNull String key) {
        return startArrayWithKey(key, false);
    }

    @Override
    public boolean startArrayWithKey(@NonNull String key, boolean withPrecedingComma) {
        try {
            writeKey(key, withPrecedingComma);
            return write("[");
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean startObjectWithKey(@NonNull String key) {
        return startObjectWithKey(key, false);
    }

    @Override
    public boolean startObjectWithKey(@NonNull String key, boolean withPrecedingComma) {
        try {
            writeKey(key, withPrecedingComma);
            return write("{");
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public boolean startStringValue() {
        return write("\"");
    }

    @Override
    public boolean putStringValuePart(@NonNull CharSequence string) {
        return write(escape(string));
    }

    @Override
    public boolean endStringValue() {
        return write("\"");
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }

    private void writeKey(String key, boolean withPrecedingComma) throws IOException {
        StringBuilder builder = new StringBuilder(key.length() + 4);
        if (withPrecedingComma) builder.append(',');
        builder.append('"').append(escape(key)).append("\":");
        writeOrThrow(builder.toString());
    }

    private void writeOrThrow(String text) throws IOException {
        stream.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private void writeValue(@Nullable Object value) throws IOException {
        if (value == null) {
            writeOrThrow("null");
        } else if (value instanceof JsonSerializable) {
            ((JsonSerializable) value).serialize(this);
        } else if (value instanceof CharSequence || value instanceof Character) {
            writeOrThrow("\"" + escape(value.toString()) + "\"");
        } else if (value instanceof Boolean) {
            writeOrThrow(value.toString());
        } else if (value instanceof Number) {
            writeNumber((Number) value);
        } else if (value instanceof Enum) {
            writeOrThrow("\"" + escape(((Enum<?>) value).name()) + "\"");
        } else if (value instanceof JSONObject || value instanceof JSONArray) {
            writeOrThrow(value.toString());
        } else if (value instanceof Map) {
            writeOrThrow("{");
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeKey(String.valueOf(entry.getKey()), !first);
                writeValue(entry.getValue());
                first = false;
            }
            writeOrThrow("}");
        } else if (value instanceof Iterable) {
            writeOrThrow("[");
            boolean first = true;
            for (Object item : (Iterable<?>) value) {
                if (!first) writeOrThrow(",");
                writeValue(item);
                first = false;
            }
            writeOrThrow("]");
        } else if (value.getClass().isArray()) {
            writeOrThrow("[");
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                if (i > 0) writeOrThrow(",");
                writeValue(Array.get(value, i));
            }
            writeOrThrow("]");
        } else {
            writeOrThrow("\"" + escape(value.toString()) + "\"");
        }
    }

    private void writeNumber(Number number) throws IOException {
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            // JSON has no NaN or infinity.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                writeOrThrow("null");
                return;
            }
        }
        writeOrThrow(number.toString());
    }

    @NonNull
    static String escape(@NonNull CharSequence text) {
        StringBuilder builder = null;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            String replacement;
            switch (c) {
                case '"': replacement = "\\\""; break;
                case '\\': replacement = "\\\\"; break;
                case '\n': replacement = "\\n"; break;
                case '\r': replacement = "\\r"; break;
                case '\t': replacement = "\\t"; break;
                case '\b': replacement = "\\b"; break;
                case '\f': replacement = "\\f"; break;
                default:
                    replacement = (c < 0x20 || c == '\u2028' || c == '\u2029') ? String.format("\\u%04x", (int) c) : null;
            }
            if (replacement != null) {
                if (builder == null) {
                    builder = new StringBuilder(length + 16);
                    builder.append(text, 0, i);
                }
                builder.append(replacement);
            } else if (builder != null) {
                builder.append(c);
            }
        }
        return builder == null ? text.toString() : builder.toString();
    }
}
