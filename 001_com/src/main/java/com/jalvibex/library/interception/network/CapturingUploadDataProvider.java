package com.jalvibex.library.interception.network;

import android.net.http.UploadDataProvider;
import android.net.http.UploadDataSink;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Passes the request body through and keeps a copy of up to maxBytes of it. A rewind starts the
 * copy again.
 */
@RequiresApi(api = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
final class CapturingUploadDataProvider extends UploadDataProvider {
    private final UploadDataProvider inner;
    private final int maxBytes;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    CapturingUploadDataProvider(@NonNull UploadDataProvider inner, int maxBytes) {
        this.inner = inner;
        this.maxBytes = maxBytes;
    }

    @Override
    public long getLength() throws IOException {
        return inner.getLength();
    }

    @Override
    public void read(@NonNull UploadDataSink uploadDataSink, @NonNull ByteBuffer byteBuffer) throws IOException {
        final int start = byteBuffer.position();
        inner.read(new UploadDataSink() {
            @Override
            public void onReadSucceeded(boolean finalChunk) {
                final int end = byteBuffer.position();
                synchronized (captured) {
                    final int room = maxBytes - captured.size();
                    final int count = Math.min(end - start, Math.max(room, 0));
                    for (int i = 0; i < count; i++) {
                        captured.write(byteBuffer.get(start + i));
                    }
                }
                uploadDataSink.onReadSucceeded(finalChunk);
            }

            @Override
            public void onReadError(@NonNull Exception exception) {
                uploadDataSink.onReadError(exception);
            }

            @Override
            public void onRewindSucceeded() {
                uploadDataSink.onRewindSucceeded();
            }

            @Override
            public void onRewindError(@NonNull Exception exception) {
                uploadDataSink.onRewindError(exception);
            }
        }, byteBuffer);
    }

    @Override
    public void rewind(@NonNull UploadDataSink uploadDataSink) throws IOException {
        synchronized (captured) {
            captured.reset();
        }
        inner.rewind(uploadDataSink);
    }

    @Override
    public void close() throws IOException {
        inner.close();
    }

    @Nullable
    byte[] capturedBytes() {
        synchronized (captured) {
            return captured.toByteArray();
        }
    }
}
