package com.jalvibex.library.ktor2

import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer

/**
 * Capture configuration set by [com.jalvibex.library.JalvibexKtor2.launch] and read by the
 * send interceptor.
 */
internal data class PluginConfig(
    val consumer: NetworkEventConsumer,
    val maxBodySize: Int,
    val captureBodyWithoutType: Boolean,
)
