package com.jalvibex.library.data;

import androidx.annotation.Keep;

/**
 * Set by a wrapper (Jalvibex.setAdditionalDataCapture) to supply data the SDK can't capture
 * itself; dataType "vh" asks for the managed view hierarchy.
 */
@Keep
public interface AdditionalDataCapture {
    void captureAdditionalData(String dataType, AdditionalDataCaptureCallback callback);
}
