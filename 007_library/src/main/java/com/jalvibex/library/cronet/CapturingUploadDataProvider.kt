package com.jalvibex.library.cronet

import java.nio.ByteBuffer
import org.chromium.net.UploadDataProvider
import org.chromium.net.UploadDataSink

/**
 * Wraps a delegate UploadDataProvider and captures the request body data.
 */
internal class CapturingUploadDataProvider(
    private val delegate: UploadDataProvider,
    instrumentedCallback: InstrumentedCallback,
    val maxCaptureBytes: Int
) : UploadDataProvider() {

    /**
     * Filled by CapturingUploadDataSink; capturedBytes tracks the sum of chunk sizes.
     */
    val capturedChunks = ArrayList<ByteArray>()
    var capturedBytes: Long = 0L
    var overflowed: Boolean = false
    /** Bytes read in this pass, captured or not; the started event waits until the whole upload is read. */
    var readBytes: Long = 0L
    var onUploadRead: (() -> Unit)? = null

    override fun getLength(): Long = delegate.length

    override fun read(sink: UploadDataSink, buffer: ByteBuffer) {
        // The provider writes from the current position; the sink subtracts this to find how many
        // bytes were written.
        val bufferPositionBefore = buffer.position()
        delegate.read(CapturingUploadDataSink(this, buffer, bufferPositionBefore, sink), buffer)
    }

    /**
     * When the body is sent again, state is reset so capture reflects only the latest pass.
     */
    override fun rewind(sink: UploadDataSink) {
        capturedChunks.clear()
        capturedBytes = 0L
        overflowed = false
        readBytes = 0L
        delegate.rewind(sink)
    }

    override fun close() {
        delegate.close()
    }
}
