/*
 * Reads capture data entries one after another from a file. open either parses the descriptor
 * header or checks it against a descriptor the caller supplies. After that, readEntry deserializes
 * each entry into an object the caller supplies, and pipeEntryData streams each entry straight
 * into a JSON serializer. Both read paths hold the inherited lock and reset the shared
 * ReadEntryResult through prepareRead. They skip any unread fields up to the delimiter so the next
 * read starts at an entry boundary, and they set the end-of-file flag from stream.available().
 * close releases the stream and all per-file state.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntry;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.serialization.binary.BinarySerializationField;
import com.jalvibex.library.shared.serialization.binary.JalvibexBinaryDeserializer;
import com.jalvibex.library.shared.serialization.binary.SerializationTypes;
import com.jalvibex.library.shared.serialization.json.JsonSerializer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

final class CaptureDataEntryStreamReader extends CaptureDataEntryStream {
    private InputStream stream;
    private CaptureDataEntryStreamDescriptor descriptor;
    private JalvibexBinaryDeserializer deserializer;
    private BinarySerializationField serializationField;

    public CaptureDataEntryStreamReader(@NonNull String fullPath) {
        this(new File(fullPath));
    }

    public CaptureDataEntryStreamReader(@NonNull File file) {
        super(file);
    }

    /**
     * When called after open, this points the deserializer at the open stream at once. A bound
     * deserializer is used in place of the one prepareRead would otherwise create on the first
     * read.
     */
    public void bindDeserializer(@NonNull JalvibexBinaryDeserializer deserializer) {
        this.deserializer = deserializer;

        if (stream != null) {
            deserializer.useStream(stream);
        }
    }

    @Nullable
    public CaptureDataEntryStreamDescriptor open(@Nullable CaptureDataEntryStreamDescriptor descriptor) {
        // Opening again returns the descriptor from the first open and ignores the argument.
        if (opened) return this.descriptor;

        if (!file.exists()) return null;

        // A file shorter than the header cannot hold a descriptor, so it is rejected before any
        // stream is created.
        final long fileLength = file.length();
        if (fileLength < CaptureDataEntryStreamDescriptor.getHeaderSize()) return null;

        try {
            stream = new BufferedInputStream(new FileInputStream(file));

            // Without a supplied descriptor, the header is parsed from the stream. With one,
            // hasFullHeader is called on the stream, and a false result is only logged and does
            // not stop the open.
            if (descriptor == null) {
                descriptor = CaptureDataEntryStreamDescriptor.readFromStream(stream);
            } else {
                if (!CaptureDataEntryStreamDescriptor.hasFullHeader(stream)) {
                    JalvibexLogger.w("JalvibexCaptureEventsInputStream", "Failed to skip header");
                }
            }

            // The reader counts as opened only when a descriptor is available. For example,
            // readFromStream returning null leaves the reader unopened and makes open return null.
            opened = descriptor != null;
            if (!opened) return null;

            descriptor.filePath = file.getAbsolutePath();

            this.descriptor = descriptor;

            // The field holder used by the read paths is created only for binary descriptors.
            if (descriptor.isBinary()) {
                serializationField = new BinarySerializationField();
            }
        } catch (Throwable t) {
            JalvibexLogger.e("JalvibexCaptureEventsInputStream", "Failed to open input stream", t);
            opened = false;
            descriptor = null;
        } finally {
            if (!opened) {
                closeStream();
            }
        }

        return descriptor;
    }

    @Override
    public void close() throws IOException {
        // The check is made without the lock and repeated under it, so concurrent close calls
        // release the stream only once.
        if (!opened) return;

        synchronized (lock) {
            if (!opened) return;

            closeStream();

            descriptor = null;

            deserializer = null;
            serializationField = null;

            opened = false;
        }
    }

    @Nullable
    public InputStream getUnderlyingStream() {
        return stream;
    }

    @Nullable
    public CaptureDataEntryStreamDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Fills dataEntry from the next entry. If deserialization fails, the rest of that entry's
     * fields are skipped with the result passed in, so running out of data flags end of file.
     * isSuccessful stays false, which lets callers move on to the next entry.
     */
    public void readEntry(@NonNull JalvibexCaptureDataEntry dataEntry, @NonNull ReadEntryResult result) {
        synchronized (lock) {
            if (!prepareRead(result)) return;
            try {
                // An empty stream at an entry boundary is the normal end of the file.
                if (stream.available() == 0) {
                    result.isEndOfFile = true;
                    return;
                }

                if (!deserializer.deserialize(dataEntry, serializationField)) {
                    JalvibexLogger.w("JalvibexCaptureEventsInputStream", "Failed to deserialize data entry");
                    readRemainingFields(result);
                    return;
                }

                // On success, trailing fields are skipped without a result. End of file is decided
                // afterwards by updateEndOfFile.
                readRemainingFields(null);

                result.entry = dataEntry;
                result.isSuccessful = true;
            } catch (Throwable t) {
                JalvibexLogger.e("JalvibexCaptureEventsInputStream", "Failed to read data entry", t);
                // A thrown error is reported as end of file, so the callers' read loops stop.
                result.isEndOfFile = true;
            } finally {
                updateEndOfFile(result);
            }
        }
    }

    /**
     * Same contract as readEntry, except the entry's binary fields are written directly to the
     * JSON serializer through the raw deserializer. There is no failure return to check.
     */
    public void pipeEntryData(@NonNull JalvibexCaptureDataEntry dataEntry, @NonNull ReadEntryResult readResult, @NonNull JsonSerializer serializer) {
        synchronized (lock) {
            if (!prepareRead(readResult)) return;
            try {
                if (stream.available() == 0) {
                    readResult.isEndOfFile = true;
                    return;
                }

                dataEntry.pipeBinaryToJson(deserializer.getDeserializer(), serializationField, serializer);

                readRemainingFields(null);

                readResult.entry = dataEntry;
                readResult.isSuccessful = true;
            } catch (Throwable t) {
                JalvibexLogger.e("JalvibexCaptureEventsInputStream", "Failed to pipe data entry", t);
                readResult.isEndOfFile = true;
            } finally {
                updateEndOfFile(readResult);
            }
        }
    }

    /**
     * Clears the result left by the previous call, because callers reuse one instance. Unopened
     * readers and non-binary descriptors report end of file, so read loops end at once.
     */
    private boolean prepareRead(ReadEntryResult result) {
        result.entry = null;
        result.isSuccessful = false;
        result.isEndOfFile = false;

        if (!opened) {
            result.isEndOfFile = true;
            return false;
        }

        if (descriptor.isNonBinary()) {
            result.isEndOfFile = true;
            return false;
        }

        if (deserializer == null) {
            deserializer = new JalvibexBinaryDeserializer();
            deserializer.useStream(stream);
        }
        return true;
    }

    /**
     * Runs after every read that passed prepareRead. For example, once the last entry and its
     * delimiter have been consumed, available() returns 0, so isEndOfFile becomes true in the same
     * call instead of needing one more empty read.
     */
    private void updateEndOfFile(ReadEntryResult result) {
        if (!result.isEndOfFile) {
            // end of file not flagged yet, check whether the stream is exhausted
            try {
                result.isEndOfFile = stream.available() == 0;
            } catch (Throwable t) {
                result.isEndOfFile = true;
            }
        }
    }

    /**
     * Consumes fields until the holder's type is the delimiter, which leaves the stream at the
     * next entry. If the holder already holds the delimiter, nothing is read. With a null result,
     * running out of data or a read error just stops the skipping and leaves no flag.
     */
    private void readRemainingFields(ReadEntryResult result) {
        // skip remaining fields up to the delimiter
        while (serializationField.type != SerializationTypes.Delimiter) {
            try {
                if (stream.available() == 0) {
                    if (result != null) {
                        result.isEndOfFile = true;
                    }
                    return;
                }
                deserializer.deserializeField(stream, serializationField, true);
            } catch (Throwable t) {
                JalvibexLogger.e("JalvibexCaptureEventsInputStream", "Failed to read next field", t);
                if (result != null) {
                    result.isEndOfFile = true;
                }
                return;
            }
        }
    }

    /**
     * Close errors are ignored and the field is nulled, so this can be called repeatedly.
     */
    private void closeStream() {
        if (stream != null) {
            try {
                stream.close();
            } catch (Throwable ignored) {
            }
            stream = null;
        }
    }

    /**
     * A mutable result that is reused across reads. entry is set only when isSuccessful is true,
     * and isEndOfFile may be true at the same time when the last entry was read.
     */
    public static final class ReadEntryResult {
        @Nullable
        public JalvibexCaptureDataEntry entry;
        public boolean isSuccessful;
        public boolean isEndOfFile;
    }
}
