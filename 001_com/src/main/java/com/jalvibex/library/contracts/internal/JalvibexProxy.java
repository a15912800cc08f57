/*
 * Declares entry points for logging network events, checking readiness for a new GL frame, and
 * passing frames as a pixel buffer, as a texture id, or with no data.
 */
package com.jalvibex.library.contracts.internal;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.exchange.NetworkEvent;

import java.nio.ByteBuffer;

@Keep
public interface JalvibexProxy {

    void logNetworkEvent(@NonNull NetworkEvent event);

    boolean isReadyForNewGlFrame();

    void onNewFrame(ByteBuffer image, int width, int height, int stride, long timestampNs);

    void onNewFrame(long textureId, int width, int height, long stride, boolean swapXY);

    void onNewFrame();
}
