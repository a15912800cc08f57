/*
 * Wraps a Cronet UrlRequest.Callback so that a request's life is reported as network events to
 * config.consumer, while every callback is still forwarded to the delegate. Before start, the
 * builder fills in method, requestHeaders and uploadProvider. InstrumentedUrlRequest sets
 * readStart before each read and calls attachRequestBody for the started event. Response bytes are
 * copied in onReadCompleted into responseChunks, up to maxBodySize. They are dropped on redirect
 * or cancel and joined into the completion event in onSucceeded. Event building and capture sit in
 * catch-all blocks, so a failure there never keeps the delegate from being called.
 */
package com.jalvibex.library.cronet

import com.jalvibex.library.contracts.exchange.NetworkEvent
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.UUID
import org.chromium.net.CronetException
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

internal class InstrumentedCallback(
    private val delegate: UrlRequest.Callback,
    val url: String,
    val config: CronetInterceptorConfig
) : UrlRequest.Callback() {

    /**
     * One id per callback, so the started, redirect, completion, error and abort events of this
     * request, across redirects, all carry the same id.
     */
    val requestId: String = UUID.randomUUID().toString()
    /**
     * Stays GET unless the builder's setHttpMethod overrides it; every event is stamped with it.
     */
    var method: String = "GET"
    var uploadProvider: CapturingUploadDataProvider? = null

    /**
     * Insertion-ordered, so the started event lists headers in the order the builder added them.
     */
    val requestHeaders = LinkedHashMap<String, String>()
    /**
     * The request that build returned. The delegate is handed it, so that its reads pass through
     * it and set readStart.
     */
    var instrumentedRequest: UrlRequest? = null
    /**
     * The buffer position the pending read started at: Cronet fills the buffer from there on, and
     * a caller that reuses a buffer without clearing it reads from past zero.
     */
    var readStart = 0
    /**
     * Response body pieces and their running total, capped by config.maxBodySize in captureChunk.
     */
    private val responseChunks = ArrayList<ByteArray>()
    private var bytesCaptured = 0L

    /**
     * A repeated name is joined with a newline: adding Accept a and then Accept b stores "a\nb".
     * The lookup is case-sensitive, so Accept and accept stay separate entries.
     */
    fun addRequestHeader(name: String, value: String) {
        val existing = requestHeaders[name]
        if (existing != null) {
            requestHeaders[name] = "$existing\n$value"
        } else {
            requestHeaders[name] = value
        }
    }

    // --- Redirect ---

    override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) {
        try {
            val consumer = config.consumer
            val event = consumer.obtainEvent(
                System.currentTimeMillis(),
                NetworkEvent.NetworkEventStage.Redirect,
                requestId,
                "cronet",
                method
            )
            if (event != null) {
                // The URL and status come from the redirect response itself, not from
                // newLocationUrl.
                event.setUrl(info.url)
                event.setResponseCode(info.httpStatusCode)
                event.setHeaders(convertHeaders(info.allHeaders))
                consumer.addNetworkEvent(event, true)
            }
        } catch (_: Throwable) {
        }

        // Discard response body data captured before the redirect
        responseChunks.clear()
        // Resetting the total gives the body after the redirect the full maxBodySize budget again.
        bytesCaptured = 0L

        delegate.onRedirectReceived(request, info, newLocationUrl)
    }

    // --- ResponseStarted: no capture ---

    override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
        // Passing the wrapper makes the delegate's next read go through
        // InstrumentedUrlRequest.read, which sets readStart. Cronet's own request is used if build
        // has not set instrumentedRequest.
        delegate.onResponseStarted(instrumentedRequest ?: request, info)
    }

    // --- ReadCompleted: response body capture ---

    override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
        try {
            // The bytes are copied before the delegate gets the buffer, because the delegate may
            // reuse or clear it.
            captureChunk(byteBuffer)
        } catch (_: Throwable) {
        }
        delegate.onReadCompleted(instrumentedRequest ?: request, info, byteBuffer)
    }

    // --- Terminal callbacks ---

    override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
        try {
            recordCompletion(info)
        } catch (_: Throwable) {
        }
        delegate.onSucceeded(request, info)
    }

    /**
     * info can be null when the request fails before any response; the URL then falls back to the
     * constructor's url.
     */
    override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
        try {
            val consumer = config.consumer
            val event = consumer.obtainEvent(
                System.currentTimeMillis(),
                NetworkEvent.NetworkEventStage.RequestErrored,
                requestId,
                "cronet",
                method
            )
            if (event != null) {
                event.setUrl(info?.url ?: url)
                // The short message is the exception's simple class name; the full text goes into
                // the description.
                event.setErrorShortMessage(error::class.java.simpleName)
                event.setErrorDescription(error.message)
                if (info != null) {
                    event.setResponseCode(info.httpStatusCode)
                    event.setHeaders(convertHeaders(info.allHeaders))
                }
                consumer.addNetworkEvent(event, true)
            }
        } catch (_: Throwable) {
        }
        delegate.onFailed(request, info, error)
    }

    override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
        try {
            // The captured body is discarded because no completion event will use it.
            responseChunks.clear()
            bytesCaptured = 0L

            val consumer = config.consumer
            val event = consumer.obtainEvent(
                System.currentTimeMillis(),
                NetworkEvent.NetworkEventStage.RequestAborted,
                requestId,
                "cronet",
                method
            )
            if (event != null) {
                event.setUrl(info?.url ?: url)
                consumer.addNetworkEvent(event, true)
            }
        } catch (_: Throwable) {
        }
        delegate.onCanceled(request, info)
    }

    // Joins multi-valued response headers into one newline-separated value per name
    private fun convertHeaders(allHeaders: Map<String, List<String>>): Map<String, String> {
        if (allHeaders.isEmpty()) return emptyMap()
        val result = LinkedHashMap<String, String>(allHeaders.size)
        for ((key, value) in allHeaders) {
            // For example, Set-Cookie with values a=1 and b=2 becomes "a=1\nb=2".
            result[key] = value.joinToString("\n")
        }
        return result
    }

    // --- Response body capture ---

    private fun captureChunk(buffer: ByteBuffer) {
        if (!config.captureBodies) return
        // Once the budget is spent, later reads return here without copying.
        if (bytesCaptured >= config.maxBodySize) return

        // The duplicate shares content but has its own position and limit, so the caller's buffer
        // is not moved. Cronet leaves position after the received bytes, so this read's bytes are
        // [readStart, position).
        val dup = buffer.duplicate()
        (dup as Buffer).limit(dup.position()).position(readStart)
        // For example, readStart 0 and a position of 4096 after the read give 4096 available
        // bytes.
        val available = dup.remaining()
        if (available == 0) return

        val remaining = config.maxBodySize - bytesCaptured
        // Reads are truncated to the budget: with maxBodySize 10000 and 8192 already captured, a
        // 4096-byte read keeps only its first 1808 bytes.
        val toRead = minOf(available.toLong(), remaining).toInt()
        val chunk = ByteArray(toRead)
        dup.get(chunk)
        responseChunks.add(chunk)
        bytesCaptured += toRead
    }

    /**
     * Without an event from the consumer, nothing is recorded.
     */
    private fun recordCompletion(info: UrlResponseInfo) {
        val consumer = config.consumer
        val event = consumer.obtainEvent(
            System.currentTimeMillis(),
            NetworkEvent.NetworkEventStage.RequestCompleted,
            requestId,
            "cronet",
            method
        ) ?: return

        event.setUrl(info.url)
        event.setResponseCode(info.httpStatusCode)
        event.setStatusText(info.httpStatusText)
        event.setHeaders(convertHeaders(info.allHeaders))

        if (!config.captureBodies) {
            // When capture is on but no chunks arrived, the event gets neither a body nor an
            // absence reason.
            event.setBodyAbsenceReason(NetworkEvent.NetworkBodyAbsenceReason.NoData)
        } else if (responseChunks.isNotEmpty()) {
            // Check content type
            val contentType = info.allHeaders["Content-Type"]?.firstOrNull()
                ?: info.allHeaders["content-type"]?.firstOrNull()

            // Check if body should be captured
            if (config.captureBodyWithoutType || BodyHelper.isTextualBody(contentType)) {
                // The charset is taken from the Content-Type value and handed to joinParts with
                // every captured chunk.
                val charset = BodyHelper.parseCharset(contentType)
                event.setBody(BodyHelper.joinParts(responseChunks, charset))
            }
            // else: body not textual, left unset
        }

        // The event is added whether or not a body was set, so the completion is still recorded.
        consumer.addNetworkEvent(event, true)
    }

    /**
     * Attaches captured request body to the RequestStarted event if available.
     * Called from InstrumentedUrlRequest once the upload has been read.
     */
    fun attachRequestBody(event: NetworkEvent) {
        // This is the same NoData marker the response side uses when capture is off.
        if (!config.captureBodies) {
            event.setBodyAbsenceReason(NetworkEvent.NetworkBodyAbsenceReason.NoData)
            return
        }

        // Without an upload provider (no body set, or capture off at build time), the event keeps
        // neither a body nor a reason.
        val provider = uploadProvider ?: return
        // Request headers are searched case-insensitively, unlike the response side, which tries
        // only two exact spellings.
        val contentType = requestHeaders.entries.firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }?.value

        if (!config.captureBodyWithoutType && !BodyHelper.isTextualBody(contentType)) {
            return
        }

        // overflowed means the total went past maxCaptureBytes and the chunks were cleared, so no
        // partial body is attached.
        val bytes = if (!provider.overflowed && provider.capturedChunks.isNotEmpty()) {
            // A single chunk is used as it is, without copying.
            if (provider.capturedChunks.size == 1) {
                provider.capturedChunks[0]
            } else {
                // While not overflowed, capturedBytes is at most maxCaptureBytes, an Int, so toInt
                // does not truncate.
                val combined = ByteArray(provider.capturedBytes.toInt())
                var pos = 0
                for (chunk in provider.capturedChunks) {
                    System.arraycopy(chunk, 0, combined, pos, chunk.size)
                    pos += chunk.size
                }
                combined
            }
        } else {
            null
        }

        // The limit is strict: with maxBodySize 1000, a 1000-byte upload is captured by the
        // provider but not set here, while a 999-byte one is.
        if (bytes != null && bytes.size < config.maxBodySize) {
            val charset = BodyHelper.parseCharset(contentType)
            event.setBody(String(bytes, charset))
        }
        // If overflowed: body absent, no reason set
    }
}
