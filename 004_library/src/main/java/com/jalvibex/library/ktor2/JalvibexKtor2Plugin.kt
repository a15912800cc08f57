/*
 * This is a Ktor 2 client plugin whose HttpSend interceptor reports each request, its failure and
 * its response to a consumer while a shared config is set. `activate` and `deactivate` swap that
 * config, and each request reads it once. So every client with the plugin installed starts or
 * stops capturing together.
 */
package com.jalvibex.library.ktor2

import com.jalvibex.library.contracts.exchange.NetworkEvent
import io.ktor.client.HttpClient
import io.ktor.client.call.save
import io.ktor.client.plugins.HttpClientPlugin
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.util.AttributeKey
import java.util.UUID

/**
 * Ktor 2 client plugin that intercepts outgoing requests and records network events into the
 * Jalvibex capture pipeline.
 *
 * ```kotlin
 * val client = HttpClient(CIO) {
 *     install(JalvibexKtor2Plugin)
 * }
 * ```
 *
 * The interceptor passes requests through unchanged while [config] is not set. The config is set
 * while the network interception mode is anything other than NONE.
 */
class JalvibexKtor2Plugin private constructor() {

    companion object Plugin : HttpClientPlugin<Unit, JalvibexKtor2Plugin> {

        override val key: AttributeKey<JalvibexKtor2Plugin> = AttributeKey("JalvibexKtor2Plugin")

        /**
         * It is volatile so that a change is seen by requests running on other threads.
         */
        @Volatile
        @JvmStatic
        var config: PluginConfig? = null
            private set

        @JvmStatic
        fun activate(cfg: PluginConfig) {
            config = cfg
        }

        @JvmStatic
        fun deactivate() {
            config = null
        }

        override fun prepare(block: Unit.() -> Unit): JalvibexKtor2Plugin = JalvibexKtor2Plugin()

        override fun install(plugin: JalvibexKtor2Plugin, scope: HttpClient) {
            scope.plugin(HttpSend).intercept { builder ->
                val cfg = config ?: return@intercept execute(builder)

                val httpMethod = builder.method.value
                // A fresh random id per request lets its request, error and response events be
                // matched.
                val requestId = UUID.randomUUID().toString()
                val consumer = cfg.consumer

                // The request is logged before sending, so a failed call still has its request
                // event.
                Ktor2NetworkEvents.logRequest(consumer, builder, requestId, httpMethod, cfg)

                val originalCall = try {
                    execute(builder)
                } catch (e: Exception) {
                    // A failure becomes a RequestErrored event with the exception's class name and
                    // message, if the consumer supplies an event. The exception is then rethrown,
                    // so the caller sees it unchanged.
                    consumer.obtainEvent(
                        System.currentTimeMillis(),
                        NetworkEvent.NetworkEventStage.RequestErrored,
                        requestId,
                        "ktor2",
                        httpMethod,
                    )?.let { event ->
                        event.url = builder.url.buildString()
                        event.errorShortMessage = e.javaClass.simpleName
                        event.errorDescription = e.message
                        consumer.addNetworkEvent(event, true)
                    }
                    throw e
                }

                // `save` buffers the whole body so it can be logged and still read by the caller.
                // Outside FULL mode the body stream is left untouched.
                val savedCall = if (cfg.captureBodies) originalCall.save() else originalCall

                Ktor2NetworkEvents.logResponse(consumer, savedCall.response, requestId, httpMethod, cfg)

                // Callers get the buffered copy when bodies are captured.
                savedCall
            }
        }
    }
}
