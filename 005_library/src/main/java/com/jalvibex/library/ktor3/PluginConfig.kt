/*
 * Capture settings from mode and options that the plugin reads once per request.
 */
package com.jalvibex.library.ktor3

import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer

data class PluginConfig(
    val consumer: NetworkEventConsumer,
    val maxBodySize: Int,
    val captureBodyWithoutType: Boolean,
    val captureBodies: Boolean
)
