/*
 * Builds NetworkEvent records from Ktor 2 requests and responses and hands them to the consumer.
 * The interceptor calls captureRequest before sending and captureResponse after it. Both calls
 * share one requestId and method, so the two stages can be paired. A body is kept only if its
 * content type is textual or captureBodyWithoutType is set, and only if it fits within
 * maxBodySize. A failed body read leaves the body unset, and the event is still added.
 */
package com.jalvibex.library.ktor2

import android.util.ArrayMap
import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer
import com.jalvibex.library.contracts.exchange.NetworkEvent
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.contentLength
import io.ktor.http.contentType
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.OutgoingContent
import io.ktor.http.content.TextContent
import java.util.Locale

/**
 * Request/response [NetworkEvent] capture helpers for Ktor 2.x.
 */
internal object NetworkEventHelper {

    /**
     * Matching is case-insensitive. For example, "application/json" matches on the subtype and
     * "text/plain" matches on the type, while "image/png" and a null type both give false.
     */
    internal fun isTextualContentType(contentType: ContentType?): Boolean {
        if (contentType == null) return false
        val type = contentType.contentType.lowercase(Locale.US)
        val subType = contentType.contentSubtype.lowercase(Locale.US)
        return type == "text" ||
            subType.contains("json") ||
            subType.contains("xml") ||
            subType.contains("x-www-form-urlencoded")
    }

    /**
     * A header with several values is joined with newlines, so Accept values "a" and "b" become
     * "a\nb".
     */
    internal fun Headers.toHeaderMap(): Map<String, String> {
        val names = names()
        if (names.isEmpty()) return emptyMap()
        val result = ArrayMap<String, String>(names.size)
        for (name in names) {
            val values = getAll(name) ?: continue
            val combined = if (values.size == 1) {
                values[0]
            } else {
                values.joinToString("\n")
            }
            result[name] = combined
        }
        return result
    }

    private suspend fun HttpResponse.captureResponseBody(event: NetworkEvent, config: PluginConfig) {
        val type = contentType()
        // A missing content type counts as non-textual, so such a body is skipped unless
        // captureBodyWithoutType is set.
        if (!config.captureBodyWithoutType && !isTextualContentType(type)) return
        val length = contentLength()
        // A declared Content-Length over the limit skips the read entirely. When no length is
        // declared, the limit is applied to the decoded text below.
        if (length != null && length > config.maxBodySize) return

        try {
            val bodyAsText = bodyAsText()
            // This check counts characters of the decoded text, not bytes.
            if (bodyAsText.length > config.maxBodySize) return
            event.body = bodyAsText
        } catch (ignore: Exception) {
        }
    }

    fun captureRequest(
        consumer: NetworkEventConsumer,
        builder: HttpRequestBuilder,
        requestId: String,
        method: String,
        config: PluginConfig,
    ) {
        // A null event from the consumer means nothing is recorded for this stage.
        val event = consumer.obtainEvent(
            System.currentTimeMillis(),
            NetworkEvent.NetworkEventStage.RequestStarted,
            requestId,
            "ktor2",
            method
        ) ?: return

        event.url = builder.url.buildString()
        // build() copies the builder's current headers into an immutable Headers, which is then
        // flattened.
        event.headers = builder.headers.build().toHeaderMap()

        val body = builder.body
        if (body is OutgoingContent) {
            val contentType = body.contentType
            val length = body.contentLength
            val canCapture = config.captureBodyWithoutType || isTextualContentType(contentType)
            if (canCapture && (length == null || length <= config.maxBodySize)) {
                try {
                    // Only in-memory TextContent and ByteArrayContent bodies are read. Other
                    // OutgoingContent kinds get no body.
                    when (body) {
                        is TextContent -> event.body = body.text
                        is ByteArrayContent -> {
                            val bytes = body.bytes()
                            // This repeats the size check because contentLength may be null for
                            // byte content.
                            if (bytes.size <= config.maxBodySize) {
                                // The bytes are decoded as UTF-8 whatever charset the content type
                                // names.
                                event.body = String(bytes, Charsets.UTF_8)
                            }
                        }
                    }
                } catch (ignore: Exception) {
                }
            }
        }

        consumer.addNetworkEvent(event, true)
    }

    suspend fun captureResponse(
        consumer: NetworkEventConsumer,
        response: HttpResponse,
        requestId: String,
        method: String,
        config: PluginConfig,
    ) {
        val event = consumer.obtainEvent(
            System.currentTimeMillis(),
            NetworkEvent.NetworkEventStage.RequestCompleted,
            requestId,
            "ktor2",
            method
        ) ?: return

        // The URL comes from the request attached to the response, not from the original builder.
        event.url = response.request.url.toString()
        event.responseCode = response.status.value
        event.statusText = response.status.description
        event.headers = response.headers.toHeaderMap()
        // The interceptor passes a response from a saved call, so reading the body here still
        // leaves it readable for the caller.
        response.captureResponseBody(event, config)

        consumer.addNetworkEvent(event, true)
    }
}
