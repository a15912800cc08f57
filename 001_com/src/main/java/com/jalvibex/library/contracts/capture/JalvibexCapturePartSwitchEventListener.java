package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public interface JalvibexCapturePartSwitchEventListener {
    void onPartSwitched(@NonNull JalvibexCapturePartSwitchReason reason,
                        @Nullable JalvibexCapturePartInfo oldPart,
                        @Nullable JalvibexCapturePartInfo newPart);
}
