/*
 * Registers a capture data entry class paired with an optional, nullable exporter class, and
 * returns a boolean result.
 */
package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public interface JalvibexCaptureDataEntryRegistry {
    boolean register(@NonNull final Class<? extends JalvibexCaptureDataEntry> entryClass,
                     @Nullable final Class<? extends JalvibexCaptureExporter> exporterClass);
}
