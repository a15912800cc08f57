/*
 * Capture snapshot states, from none through exporting to fully or partially exported.
 */
package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;

@Keep
public enum JalvibexCaptureSnapshotState {
    NO_SNAPSHOT,
    SNAPSHOT_CREATED,
    EXPORTING,
    EXPORTED,
    EXPORTED_PARTIALLY,
}
