package com.jalvibex.library.contracts.capture;

import android.os.Handler;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public interface JalvibexCaptureDataProviderInit {
    @NonNull
    JalvibexCaptureAggregator getAggregator();

    @NonNull
    JalvibexCapturePartManager getPartManager();

    @NonNull
    Handler getHandler();

    @NonNull
    JalvibexCaptureInfoProvider getCaptureInfoProvider();
}
