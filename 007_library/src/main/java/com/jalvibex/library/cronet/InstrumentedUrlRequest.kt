package com.jalvibex.library.cronet

import com.jalvibex.library.contracts.exchange.NetworkEvent
import java.nio.ByteBuffer
import org.chromium.net.UrlRequest

internal class InstrumentedUrlRequest(
    private val delegate: UrlRequest,
    private val callback: InstrumentedCallback
) : UrlRequest() {

    init {
        callback.instrumentedRequest = this
    }

    /**
     * The started event is emitted before the delegate starts or, with an upload, once Cronet has
     * read it (Cronet reads it only after start), so that it carries the body. Errors are swallowed
     * so the delegate is always started.
     */
    override fun start() {
        // Cronet reads no empty upload.
        val upload = try { callback.uploadProvider?.takeIf { it.length != 0L } } catch (_: Throwable) { null }
        if (upload != null) upload.onUploadRead = ::recordStarted else recordStarted()
        delegate.start()
    }

    private fun recordStarted() {
        try {
            val consumer = callback.config.consumer
            val event = consumer.obtainEvent(
                System.currentTimeMillis(),
                NetworkEvent.NetworkEventStage.RequestStarted,
                callback.requestId,
                "cronet",
                callback.method
            )
            if (event != null) {
                event.setUrl(callback.url)
                // A copy, so headers added later do not change the recorded event.
                event.setHeaders(LinkedHashMap(callback.requestHeaders))

                callback.attachRequestBody(event)

                consumer.addNetworkEvent(event, true)
            }
        } catch (_: Throwable) {
        }
    }

    override fun followRedirect() {
        delegate.followRedirect()
    }

    override fun read(buffer: ByteBuffer) {
        callback.readStart = buffer.position()
        delegate.read(buffer)
    }

    override fun cancel() {
        delegate.cancel()
    }

    override fun isDone(): Boolean = delegate.isDone()

    override fun getStatus(listener: UrlRequest.StatusListener) {
        delegate.getStatus(listener)
    }
}
