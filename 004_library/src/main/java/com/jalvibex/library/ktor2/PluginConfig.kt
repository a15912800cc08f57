package com.jalvibex.library.ktor2

import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer

/**
 * A new instance is built on each mode change; activate swaps it in whole.
 */
data class PluginConfig(
    val consumer: NetworkEventConsumer,
    val maxBodySize: Int,
    val captureBodyWithoutType: Boolean,
    /** True in the FULL interception mode: the call is saved so its body can be read. */
    val captureBodies: Boolean,
)
