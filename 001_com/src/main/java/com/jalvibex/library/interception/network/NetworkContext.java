/*
 * Capture settings shared by the coordinator and request wrappers: body byte cap, whether bodies
 * without a content type are kept, and the consumer receiving events.
 */
package com.jalvibex.library.interception.network;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class NetworkContext {
    final boolean captureBodyWithoutType;
    final NetworkEventConsumer consumer;
    /**
     * Volatile because the coordinator changes it while requests in flight read it.
     */
    volatile int maxBodySize;

    public NetworkContext(int maxNetworkBodySize, boolean shouldCaptureBodyWithoutType, @NonNull NetworkEventConsumer networkEventConsumer) {
        this.maxBodySize = maxNetworkBodySize;
        this.captureBodyWithoutType = shouldCaptureBodyWithoutType;
        this.consumer = networkEventConsumer;
    }
}
