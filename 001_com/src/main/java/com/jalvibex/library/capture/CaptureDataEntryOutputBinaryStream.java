/*
 * Writes capture entries to one file in binary form, placing a delimiter between consecutive
 * entries so the file is a delimiter-separated sequence. The serializer is supplied from outside
 * and pointed at this stream's output before every entry; close drops it under the base class lock
 * so any later write returns false.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntry;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.serialization.binary.JalvibexBinarySerializer;
import com.jalvibex.library.shared.serialization.binary.SerializationTypes;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

final class CaptureDataEntryOutputBinaryStream extends CaptureDataEntryOutputStream {
    private JalvibexBinarySerializer serializer;

    public CaptureDataEntryOutputBinaryStream(@NonNull String filePath,
                                              @NonNull CaptureDataEntryStreamDescriptor descriptor,
                                              @NonNull JalvibexBinarySerializer serializer) {
        super(filePath, descriptor);

        this.serializer = serializer;
    }

    public CaptureDataEntryOutputBinaryStream(@NonNull File file,
                                              @NonNull CaptureDataEntryStreamDescriptor descriptor,
                                              @NonNull JalvibexBinarySerializer serializer) {
        super(file, descriptor);

        this.serializer = serializer;
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            serializer = null;
        }

        super.close();
    }

    @Override
    protected boolean addEntryInternal(@NonNull JalvibexCaptureDataEntry rawDataEntry) {
        OutputStream outputStream;

        // Without an output stream from the base class the entry is refused, not buffered.
        if ((outputStream = getOutputStream()) == null) {
            return false;
        }

        if (serializer == null) {
            return false;
        }

        try {
            // The delimiter goes before every entry except the first, so three entries give entry,
            // delimiter, entry, delimiter, entry.
            if (getEntriesWrittenCount() > 0) {
                outputStream.write(SerializationTypes.Delimiter.value);
            }

            // The aggregator creates one serializer and passes it to every session and stream, so
            // it must be pointed at this file before each write.
            serializer.useStream(outputStream);
            serializer.serialize(rawDataEntry);
            return true;
        } catch (Throwable e) {
            JalvibexLogger.e("JalvibexCaptureEntryOutputStream", "Failed to write capture entry to file", e);
            return false;
        }
    }
}
