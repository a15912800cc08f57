/*
 * Provides one Ktor client plugin whose Send hook records each request, and its response or
 * failure, as network events while `config` is set. The hook reads `config` once per request, so a
 * mode change during a call cannot mix settings within it. All events of one call share one random
 * id.
 */
package com.jalvibex.library.ktor3

import com.jalvibex.library.contracts.exchange.NetworkEvent
import io.ktor.client.call.HttpClientCall
import io.ktor.client.call.save
import io.ktor.client.plugins.api.ClientPluginBuilder
import io.ktor.client.plugins.api.Send
import io.ktor.client.plugins.api.createClientPlugin
import java.util.UUID

/**
 * Singleton client plugin for Ktor 3.x HTTP interception.
 * Uses lazy activation pattern - only active when [config] is non-null.
 */
class JalvibexKtor3Plugin {

    companion object {

        /**
         * Volatile because the mode listener writes it while request coroutines read it on other
         * threads.
         */
        @Volatile
        var config: PluginConfig? = null

        val plugin = createClientPlugin("JalvibexKtor3Plugin") {
            configure(this)
        }

        protected fun configure(builder: ClientPluginBuilder<Unit>) {
            builder.on(Send) { request ->
                val currentConfig = config ?: return@on proceed(request)
                val method = request.method.value
                val requestId = UUID.randomUUID().toString()

                KtorCaptureHelper.captureRequest(currentConfig.consumer, request, requestId, method, currentConfig)

                // A failed send is recorded as RequestErrored, then rethrown so the caller still
                // sees the original exception.
                val call: HttpClientCall = try {
                    proceed(request)
                } catch (e: Exception) {
                    val errorEvent = currentConfig.consumer.obtainEvent(
                        System.currentTimeMillis(),
                        NetworkEvent.NetworkEventStage.RequestErrored,
                        requestId,
                        KtorCaptureHelper.KTOR3_INTERCEPTOR_NAME,
                        method
                    )
                    if (errorEvent != null) {
                        errorEvent.url = request.url.buildString()
                        errorEvent.errorShortMessage = e.javaClass.simpleName
                        errorEvent.errorDescription = e.message
                        currentConfig.consumer.addNetworkEvent(errorEvent, true)
                    }
                    throw e
                }

                // With body capture on, the response body is read into memory so captureResponse
                // can read it and the returned call can still be read by the caller.
                val savedCall = if (currentConfig.captureBodies) call.save() else call

                KtorCaptureHelper.captureResponse(currentConfig.consumer, savedCall.response, requestId, method, currentConfig)

                savedCall
            }
        }

        @JvmStatic
        fun activate(cfg: PluginConfig) { config = cfg }

        @JvmStatic
        fun deactivate() { config = null }
    }
}
