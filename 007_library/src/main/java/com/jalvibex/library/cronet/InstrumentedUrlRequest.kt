package com.jalvibex.library.cronet

import com.jalvibex.library.contracts.exchange.NetworkEvent
import java.nio.ByteBuffer
import org.chromium.net.UrlRequest

internal class InstrumentedUrlRequest(
    private val delegate: UrlRequest,
    private val callback: InstrumentedCallback
) : UrlRequest() {

    /**
     * The started event is emitted before the delegate starts. Errors are swallowed so the
     * delegate is always started.
     */
    override fun start() {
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

                // Check if body is already available (capturing provider was created)
                callback.attachRequestBody(event)

                consumer.addNetworkEvent(event, true)
            }
        } catch (_: Throwable) {
        }
        delegate.start()
    }

    override fun followRedirect() {
        delegate.followRedirect()
    }

    override fun read(buffer: ByteBuffer) {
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
