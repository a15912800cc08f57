package com.jalvibex.library.ktor2

import com.jalvibex.library.contracts.exchange.NetworkEvent
import io.ktor.client.call.HttpClientCall
import io.ktor.client.call.save
import io.ktor.client.plugins.Sender
import io.ktor.client.request.HttpRequestBuilder
import java.util.UUID

/**
 * Send interceptor that reports request, error and response events while a capture
 * configuration is set; without one it just executes the request.
 */
internal object SendInterceptor {

    suspend operator fun invoke(sender: Sender, builder: HttpRequestBuilder): HttpClientCall {
        // The config is read once per call, so clearing it mid-request does not change this
        // request's events.
        val config = JalvibexKtor2Plugin.config ?: return sender.execute(builder)

        val method = builder.method.value
        // This random id ties together the started, errored and completed events of one request.
        val requestId = UUID.randomUUID().toString()
        val consumer = config.consumer

        // The started event is recorded before sending, so it exists even when execute throws.
        NetworkEventHelper.captureRequest(consumer, builder, requestId, method, config)

        val responseCall = try {
            sender.execute(builder)
        } catch (cause: Exception) {
            val errorEvent = consumer.obtainEvent(
                System.currentTimeMillis(),
                NetworkEvent.NetworkEventStage.RequestErrored,
                requestId,
                "ktor2",
                method
            )
            // The consumer may return no event. Then nothing is reported, but the exception still
            // propagates.
            if (errorEvent != null) {
                errorEvent.url = builder.url.buildString()
                errorEvent.errorShortMessage = cause.javaClass.simpleName
                errorEvent.errorDescription = cause.message
                consumer.addNetworkEvent(errorEvent, true)
            }
            // The original exception is rethrown, so the caller sees the failure unchanged.
            throw cause
        }

        // Save the call so its body can be read for the network event and still be read
        // by the caller, who receives the saved call.
        val savedCall = responseCall.save()
        val response = savedCall.response

        NetworkEventHelper.captureResponse(consumer, response, requestId, method, config)

        return savedCall
    }
}
