/*
 * Converts any object to and from Java's built-in object serialization format, either in memory as
 * byte arrays or through caller-supplied streams and files. The byte-array forms wrap the data in
 * in-memory streams and delegate to the stream forms, so every path shares one error policy.
 * ClassCastException and IOException, plus ClassNotFoundException on reads, become
 * SerializationException, and any other Throwable is wrapped in a plain RuntimeException.
 */
package com.jalvibex.library.shared.serialization.generic;

import androidx.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

@SuppressWarnings("WeakerAccess")
public final class JalvibexGenericSerialization {
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(@NonNull final byte[] source) throws RuntimeException, IOException {
        try (final InputStream stream = new ByteArrayInputStream(source)) {
            return (T) deserialize(stream);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deserialize(@NonNull final InputStream source) throws RuntimeException {
        // Closing the ObjectInputStream at the end of the try also closes the caller's source
        // stream, so that stream cannot be read further afterwards.
        try (final ObjectInputStream objectInputStream = new ObjectInputStream(source)) {
            return (T) objectInputStream.readObject();
        } catch (ClassCastException | ClassNotFoundException | IOException e) {
            throw new SerializationException(e);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    @NonNull
    public static byte[] serialize(@NonNull final Object object) throws RuntimeException {
        // 512 is only the starting capacity; the buffer grows as the object graph is written.
        final ByteArrayOutputStream stream = new ByteArrayOutputStream(512);
        serialize(object, stream);
        // The stream overload has already closed this buffer, which has no effect on a
        // ByteArrayOutputStream, so its bytes are still readable here.
        return stream.toByteArray();
    }

    public static void serialize(@NonNull final Object object, @NonNull final OutputStream destination) throws RuntimeException {
        // The try-with-resources closes the ObjectOutputStream, and that also closes the caller's
        // destination stream.
        try (final ObjectOutputStream objectOutputStream = new ObjectOutputStream(destination)) {
            objectOutputStream.writeObject(object);
            objectOutputStream.flush();
        } catch (ClassCastException | IOException e) {
            throw new SerializationException(e);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static void serialize(@NonNull final Object object, @NonNull final File destination) throws RuntimeException {
        FileOutputStream fileOutputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            // Passing false opens the file for overwrite, replacing earlier content instead of
            // appending.
            fileOutputStream = new FileOutputStream(destination, false);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(object);
            objectOutputStream.flush();
        } catch (ClassCastException | IOException e) {
            throw new SerializationException(e);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            // If building the ObjectOutputStream fails, only the file stream is non-null and only
            // the second block closes anything. Errors while closing either stream are dropped, so
            // only write failures reach the caller.
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException ignored) {}
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {}
            }
        }
    }
}
