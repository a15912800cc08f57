package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public interface JalvibexCaptureDataEntryProvider<T extends JalvibexCaptureDataEntry> {
    @Nullable
    T newDataEntry();
}
