/*
 * Writes capture entries to one file as JSON, with a comma between consecutive entries. Unlike the
 * binary stream it owns its serializer, created on the first write and bound to the output stream
 * current at that moment; close discards it under the base class lock.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntry;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.serialization.json.JalvibexJsonSerializer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

final class CaptureDataEntryOutputJsonStream extends CaptureDataEntryOutputStream {
    private volatile JalvibexJsonSerializer jsonSerializer;

    public CaptureDataEntryOutputJsonStream(@NonNull String filePath,
                                            @NonNull CaptureDataEntryStreamDescriptor descriptor) {
        super(filePath, descriptor);
    }

    public CaptureDataEntryOutputJsonStream(@NonNull File file,
                                            @NonNull CaptureDataEntryStreamDescriptor descriptor) {
        super(file, descriptor);
    }

    @Override
    public void close() throws IOException {
        synchronized (lock) {
            jsonSerializer = null;
        }

        super.close();
    }

    @Override
    protected boolean addEntryInternal(@NonNull JalvibexCaptureDataEntry rawDataEntry) {
        OutputStream outputStream;

        if ((outputStream = getOutputStream()) == null) {
            return false;
        }

        // Created lazily because the output stream is available only through the base class at
        // write time; once made it stays bound to that first stream.
        if (jsonSerializer == null) {
            jsonSerializer = new JalvibexJsonSerializer(outputStream);
        }

        try {
            // A comma goes before every entry after the first, so two entries produce entry,
            // comma, entry; no enclosing brackets are written here.
            if (getEntriesWrittenCount() > 0) {
                jsonSerializer.putComma();
            }
            
            jsonSerializer.serialize(rawDataEntry);
            return true;
        } catch (Throwable e) {
            JalvibexLogger.e("JalvibexCaptureEntryOutputStream", "Failed to write capture entry to file", e);
            return false;
        }
    }
}
