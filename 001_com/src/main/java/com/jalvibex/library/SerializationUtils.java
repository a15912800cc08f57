/*
 * Converts objects to and from Java serialization bytes, wrapping checked failures in
 * WrappedRuntimeException; serializeToBytes and deserializeFromBytes build in-memory streams and
 * delegate to the stream methods.
 */
package com.jalvibex.library;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public abstract class SerializationUtils {

    @SuppressWarnings("WeakerAccess")
    public static byte[] serializeToBytes(Object object) {
        // 512 is only the starting capacity; the buffer grows for larger objects.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
        serializeToStream(object, stream);
        return stream.toByteArray();
    }

    public static void serializeToStream(Object object, OutputStream stream) {
        // Closing the ObjectOutputStream also closes the caller's stream; a non-serializable
        // object fails with NotSerializableException, an IOException, and is wrapped like other
        // failures.
        try (ObjectOutputStream outputStream = new ObjectOutputStream(stream)) {
            outputStream.writeObject(object);
        }
        catch (IOException | ClassCastException exception) {
            throw new WrappedRuntimeException(exception);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static Object deserializeFromBytes(byte[] bytes) throws IOException {
        try (ByteArrayInputStream stream = new ByteArrayInputStream(bytes)) {
            return deserializeFromStream(stream);
        }
    }

    public static Object deserializeFromStream(InputStream stream) {
        // Also closes the caller's stream; a class missing from the classpath raises
        // ClassNotFoundException, which is wrapped too.
        try (ObjectInputStream inputStream = new ObjectInputStream(stream)) {
            return inputStream.readObject();
        }
        catch (ClassNotFoundException | ClassCastException | IOException exception) {
            throw new WrappedRuntimeException(exception);
        }
    }
}
