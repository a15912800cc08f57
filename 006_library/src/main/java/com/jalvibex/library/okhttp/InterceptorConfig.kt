/*
 * Holds one snapshot of capture settings, read by the interceptor for each call.
 */
package com.jalvibex.library.okhttp

import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer

data class InterceptorConfig(
    val consumer: NetworkEventConsumer,
    val maxBodySize: Int,
    val captureBodyWithoutType: Boolean,
    val captureBodies: Boolean
)
