/*
 * Turns Ktor requests and responses into network events for a consumer. Both capture methods
 * obtain an event from the consumer, stop quietly if it yields none, fill in the URL, headers and,
 * when allowed, a body, then hand the event back. Bodies are kept only when body capture is on,
 * the content type is textual or untyped capture is allowed, and the size stays within
 * `maxBodySize`. Any failure while reading a body is swallowed so capture never breaks the call.
 */
package com.jalvibex.library.ktor3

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
import kotlin.text.Charsets

/**
 * Request and response capture logic for the Android Ktor 3.x client.
 */
internal object KtorCaptureHelper {

    const val KTOR3_INTERCEPTOR_NAME = "ktor3"

    private fun isTextual(contentType: ContentType?): Boolean {
        if (contentType == null) return false
        val type = contentType.contentType.lowercase(Locale.US)
        val subtype = contentType.contentSubtype.lowercase(Locale.US)
        if (type == "text") return true
        if (subtype.contains("json") || subtype.contains("xml") || subtype.contains("x-www-form-urlencoded")) {
            return true
        }
        return false
    }

    private fun convertHeaders(headers: Headers): Map<String, String> {
        val names = headers.names()
        if (names.isEmpty()) return emptyMap()

        val result = ArrayMap<String, String>(names.size)
        for (name in names) {
            val values = headers.getAll(name) ?: continue
            // Repeated headers are joined with line breaks, so two Accept values become one string
            // holding both on separate lines.
            result[name] = if (values.size == 1) values[0] else values.joinToString("\n")
        }
        return result
    }

    fun captureRequest(consumer: NetworkEventConsumer, request: HttpRequestBuilder, requestId: String, method: String, config: PluginConfig) {
        val event = consumer.obtainEvent(
            System.currentTimeMillis(),
            NetworkEvent.NetworkEventStage.RequestStarted,
            requestId,
            KTOR3_INTERCEPTOR_NAME,
            method
        ) ?: return

        event.url = request.url.buildString()
        event.headers = convertHeaders(request.headers.build())

        val body = request.body
        if (!config.captureBodies) {
            // With body capture off, the event is marked as having no data rather than left
            // without a reason.
            event.bodyAbsenceReason = NetworkEvent.NetworkBodyAbsenceReason.NoData
        } else if (body is OutgoingContent) {
            val contentType = body.contentType

            if (config.captureBodyWithoutType || isTextual(contentType)) {
                val contentLength = body.contentLength
                // An unknown length passes here; ByteArrayContent is then checked against its real
                // size, while TextContent is taken as is.
                if (contentLength == null || contentLength <= config.maxBodySize) {
                    try {
                        when (body) {
                            is TextContent -> {
                                event.body = body.text
                            }
                            is ByteArrayContent -> {
                                val bytes = body.bytes()
                                if (bytes.size <= config.maxBodySize) {
                                    event.body = String(bytes, Charsets.UTF_8)
                                }
                            }
                            else -> {}
                        }
                    } catch (_: Exception) {
                    }
                }
            }
        }

        // The event is added even when no body was kept.
        consumer.addNetworkEvent(event, true)
    }

    suspend fun captureResponse(consumer: NetworkEventConsumer, response: HttpResponse, requestId: String, method: String, config: PluginConfig) {
        val event = consumer.obtainEvent(
            System.currentTimeMillis(),
            NetworkEvent.NetworkEventStage.RequestCompleted,
            requestId,
            KTOR3_INTERCEPTOR_NAME,
            method
        ) ?: return

        event.url = response.request.url.toString()

        event.responseCode = response.status.value
        event.statusText = response.status.description

        event.headers = convertHeaders(response.headers)

        captureResponseBody(response, event, config)

        consumer.addNetworkEvent(event, true)
    }

    private suspend fun captureResponseBody(response: HttpResponse, event: NetworkEvent, config: PluginConfig) {
        if (!config.captureBodies) {
            event.bodyAbsenceReason = NetworkEvent.NetworkBodyAbsenceReason.NoData
            return
        }

        val contentType = response.contentType()

        // Untyped bodies are skipped unless captureBodyWithoutType is set, since isTextual rejects
        // a missing type.
        if (!config.captureBodyWithoutType && !isTextual(contentType)) return

        val contentLength = response.contentLength()
        // A declared length over the limit skips the body without reading it; an absent length
        // defers to the check after reading.
        if (contentLength != null && contentLength > config.maxBodySize) return

        try {
            val bodyText = response.bodyAsText()
            // This compares the character count of the decoded text, not bytes, against the limit.
            if (bodyText.length > config.maxBodySize) {
                return
            }
            event.body = bodyText
        } catch (_: Exception) {
        }
    }
}
