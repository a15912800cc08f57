package com.jalvibex.library;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.contracts.detection.JalvibexDetectionDataHandler;
import com.jalvibex.library.detection.JalvibexDetectionProviderBase;

/**
 * A default detection slot of JalvibexDetectionCoordinator. Java crashes, ANRs and app exits are
 * detected by the core's own detectors (crash manager, ANR watchdog, process exit check), so this
 * slot detects nothing itself and only keeps its place in the coordinator.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class DetectionProviderSlot5 extends JalvibexDetectionProviderBase {

    public DetectionProviderSlot5(@NonNull JalvibexDetectionDataHandler dataHandler) {
        super(dataHandler);
    }
}
