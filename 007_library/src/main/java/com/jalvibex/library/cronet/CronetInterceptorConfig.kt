package com.jalvibex.library.cronet

import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer

/**
 * Immutable configuration snapshot replaced atomically when interception mode changes.
 */
internal data class CronetInterceptorConfig(
    val consumer: NetworkEventConsumer,
    val maxBodySize: Int,
    val captureBodyWithoutType: Boolean,
    val captureBodies: Boolean
)
