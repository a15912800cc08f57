package com.jalvibex.library.data;

import androidx.annotation.Keep;

/**
 * Receives the data an AdditionalDataCapture produced, as text (JSON for a view hierarchy).
 */
@Keep
public interface AdditionalDataCaptureCallback {
    void onAdditionalDataCaptured(String data);
}
