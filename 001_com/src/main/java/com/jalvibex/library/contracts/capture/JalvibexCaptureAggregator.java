package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public interface JalvibexCaptureAggregator {
    void addEntry(@NonNull JalvibexCaptureDataEntry entry);

    void addEntries(@NonNull JalvibexCaptureDataEntry[] entries);

    void addEntries(@NonNull Iterable<JalvibexCaptureDataEntry> entries);

    void flush();
}
