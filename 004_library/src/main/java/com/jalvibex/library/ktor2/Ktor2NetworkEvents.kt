/*
 * Turns Ktor client requests and responses into network events and hands them to a
 * NetworkEventConsumer. Each log call asks the consumer for an event tagged "ktor2" and stops
 * quietly if none is returned. It then fills in the URL and headers, plus the status for
 * responses, and applies the PluginConfig body rules before submitting the event. A body is
 * captured only when capture is enabled, its type is textual or untyped bodies are allowed, and
 * both its declared length and its actual size fit maxBodySize. Read errors are swallowed, so the
 * event is still submitted without a body.
 */
package com.jalvibex.library.ktor2

import android.util.ArrayMap

import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer
import com.jalvibex.library.contracts.exchange.NetworkEvent
import com.jalvibex.library.contracts.exchange.NetworkEvent.NetworkBodyAbsenceReason
import com.jalvibex.library.contracts.exchange.NetworkEvent.NetworkEventStage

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

internal object Ktor2NetworkEvents {
    suspend fun logResponse(
        consumer: NetworkEventConsumer,
        response: HttpResponse,
        requestId: String,
        httpMethod: String,
        config: PluginConfig
    ) {
        val event = consumer.obtainEvent(
            System.currentTimeMillis(),
            NetworkEventStage.RequestCompleted,
            requestId,
            "ktor2",
            httpMethod
        ) ?: return

        event.setUrl(response.request.url.toString())
        event.setResponseCode(response.status.value)
        event.setStatusText(response.status.description)
        event.setHeaders(response.headers.toHeaderMap())

        // This suspends while the body text is read, so the event is submitted only after the body
        // has been consumed or skipped.
        response.readResponseBody(event, config)
        consumer.addNetworkEvent(event, true)
    }

    fun logRequest(
        consumer: NetworkEventConsumer,
        requestBuilder: HttpRequestBuilder,
        requestId: String,
        httpMethod: String,
        config: PluginConfig
    ) {
        val event = consumer.obtainEvent(
            System.currentTimeMillis(),
            NetworkEventStage.RequestStarted,
            requestId,
            "ktor2",
            httpMethod
        ) ?: return

        event.setUrl(requestBuilder.url.buildString())
        event.setHeaders(requestBuilder.headers.build().toHeaderMap())

        val body = requestBuilder.body
        if (!config.captureBodies) {
            event.setBodyAbsenceReason(NetworkBodyAbsenceReason.NoData)
        } else if (body is OutgoingContent) {
            val contentType = body.contentType
            val contentLength = body.contentLength
            // A missing content length passes this check. With maxBodySize 1000 and a declared
            // length of 1200, nothing is read and the event carries neither a body nor an absence
            // reason.
            val canRead = (config.captureBodyWithoutType || contentType.isTextualContent()) && (contentLength == null || contentLength <= config.maxBodySize)
            if (canRead) {
                try {
                    // Only TextContent and ByteArrayContent are read; any other OutgoingContent is
                    // logged without a body.
                    when (body) {
                        is TextContent -> event.setBody(body.text)
                        is ByteArrayContent -> {
                            val bytes = body.bytes()
                            // The actual byte count is checked here because the declared length
                            // may have been null.
                            if (bytes.size <= config.maxBodySize) {
                                // The bytes are decoded as UTF-8 whatever charset the content type
                                // declares.
                                event.setBody(String(bytes, Charsets.UTF_8))
                            }
                        }
                        else -> {}
                    }
                } catch (_: Exception) {}
            }
        }

        consumer.addNetworkEvent(event, true)
    }

    /** Joins repeated header values with a newline. */
    private fun Headers.toHeaderMap(): Map<String, String> {
        val namesSet = names()
        if (namesSet.isEmpty()) return emptyMap()
        val map = ArrayMap<String, String>(namesSet.size)
        for (name in namesSet) {
            val values = getAll(name) ?: continue
            // For example, two values "a=1" and "b=2" become "a=1\nb=2".
            map[name] = if (values.size == 1) values[0] else values.joinToString(separator = "\n")
        }
        return map
    }

    private suspend fun HttpResponse.readResponseBody(event: NetworkEvent, config: PluginConfig) {
        if (!config.captureBodies) {
            event.setBodyAbsenceReason(NetworkBodyAbsenceReason.NoData)
            return
        }
        val contentType = contentType()
        if (!config.captureBodyWithoutType && !contentType.isTextualContent()) return
        val contentLength = contentLength()
        // As with requests, a null length skips this check, and the size is checked again after
        // reading.
        if (contentLength != null && contentLength > config.maxBodySize) return
        try {
            val text = bodyAsText()
            // Here the limit is compared with the character count of the decoded text, not its
            // byte count.
            if (text.length <= config.maxBodySize) event.setBody(text)
        } catch (_: Exception) {}
    }

    private fun ContentType?.isTextualContent(): Boolean {
        if (this == null) return false
        // Lowercasing with Locale.US keeps the comparisons independent of the device locale.
        val type = contentType.lowercase(Locale.US)
        val subtype = contentSubtype.lowercase(Locale.US)
        if (type == "text") return true
        // A subtype such as "problem+json" matches through "json", while "image/png" returns
        // false.
        return subtype.contains("json") || subtype.contains("xml") || subtype.contains("x-www-form-urlencoded")
    }
}
