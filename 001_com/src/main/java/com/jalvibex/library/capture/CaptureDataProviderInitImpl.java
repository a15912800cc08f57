/*
 * Holds the aggregator, part manager, Handler and capture info provider passed to a capture data
 * provider when it is initialized. Each getter returns the matching constructor argument
 * unchanged, and none of the fields can be reassigned.
 */
package com.jalvibex.library.capture;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.capture.JalvibexCaptureAggregator;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataProviderInit;
import com.jalvibex.library.contracts.capture.JalvibexCaptureInfoProvider;
import com.jalvibex.library.contracts.capture.JalvibexCapturePartManager;

final class CaptureDataProviderInitImpl implements JalvibexCaptureDataProviderInit {
    private final JalvibexCaptureAggregator aggregator;
    private final JalvibexCapturePartManager partManager;
    private final Handler handler;
    private final JalvibexCaptureInfoProvider captureInfoProvider;

    public CaptureDataProviderInitImpl(
            @NonNull JalvibexCaptureAggregator aggregator,
            @NonNull JalvibexCapturePartManager partsManager,
            @NonNull Handler handler,
            @NonNull JalvibexCaptureInfoProvider captureInfoProvider) {
        this.aggregator = aggregator;
        this.partManager = partsManager;
        this.handler = handler;
        this.captureInfoProvider = captureInfoProvider;
    }

    @NonNull
    @Override
    public JalvibexCaptureAggregator getAggregator() {
        return aggregator;
    }

    @NonNull
    @Override
    public JalvibexCapturePartManager getPartManager() {
        return partManager;
    }

    @NonNull
    @Override
    public Handler getHandler() {
        return handler;
    }

    @NonNull
    @Override
    public JalvibexCaptureInfoProvider getCaptureInfoProvider() {
        return captureInfoProvider;
    }
}
