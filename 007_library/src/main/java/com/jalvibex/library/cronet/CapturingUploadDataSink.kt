package com.jalvibex.library.cronet

import java.nio.Buffer
import java.nio.ByteBuffer
import org.chromium.net.UploadDataSink

/**
 * Wraps UploadDataSink to copy the body data the delegate provider wrote into the buffer.
 * Uses a position-based peek and restores the position, so the buffer is left as the provider left it.
 */
internal class CapturingUploadDataSink(
    private val provider: CapturingUploadDataProvider,
    private val buffer: ByteBuffer,
    private val startPosition: Int,
    private val delegate: UploadDataSink
) : UploadDataSink() {

    /**
     * Copies the bytes the provider wrote in this read, [startPosition, position). If a read would
     * pass maxCaptureBytes, overflowed is set and earlier chunks are dropped. Example: limit 1000,
     * 800 captured, 300 read gives 1100, so overflow. Later reads are ignored until rewind.
     */
    override fun onReadSucceeded(chunkExpected: Boolean) {
        if (!provider.overflowed) {
            val bytesRead = buffer.position() - startPosition
            if (bytesRead > 0) {
                val totalAfter = provider.capturedBytes + bytesRead
                if (totalAfter > provider.maxCaptureBytes) {
                    provider.overflowed = true
                    provider.capturedChunks.clear()
                } else {
                    // Peek at bytes from startPosition, restoring the position afterwards
                    val chunk = ByteArray(bytesRead)
                    // Restored in finally so Cronet sees the provider's position even if get
                    // throws.
                    val currentPos = buffer.position()
                    try {
                        (buffer as Buffer).position(startPosition)
                        buffer.get(chunk)
                    } finally {
                        (buffer as Buffer).position(currentPos)
                    }
                    provider.capturedChunks.add(chunk)
                    provider.capturedBytes += bytesRead
                }
            }
        }
        // The whole upload is read (Cronet's final chunk of a chunked upload, or the known length):
        // the started event is recorded with the body before Cronet goes on.
        provider.readBytes += buffer.position() - startPosition
        if (chunkExpected || provider.length in 0..provider.readBytes) provider.onUploadRead?.also { provider.onUploadRead = null }?.invoke()
        // Forwarded whatever the capture outcome.
        delegate.onReadSucceeded(chunkExpected)
    }

    override fun onRewindSucceeded() {
        delegate.onRewindSucceeded()
    }

    override fun onReadError(exception: Exception) {
        delegate.onReadError(exception)
    }

    override fun onRewindError(exception: Exception) {
        delegate.onRewindError(exception)
    }
}
