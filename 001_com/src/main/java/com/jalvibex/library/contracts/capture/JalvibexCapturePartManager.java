package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public interface JalvibexCapturePartManager {
    @Nullable
    JalvibexCapturePartInfo getCurrentPart();

    void addPartSwitchListener(@NonNull JalvibexCapturePartSwitchEventListener listener);

    void removePartSwitchListener(@NonNull JalvibexCapturePartSwitchEventListener listener);

    @Nullable
    String getPartDirectory(@NonNull JalvibexCapturePartInfo part);
}
