/*
 * Describes a capture data entry type: its identifier, type name, entry class and an exporter
 * class that may be null.
 */
package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@Keep
public interface JalvibexCaptureDataEntryInfo {
    @NonNull
    String getTypeIdentifier();

    @NonNull
    String getTypeName();

    @NonNull
    Class<? extends JalvibexCaptureDataEntry> getEntryClass();

    @Nullable
    Class<? extends JalvibexCaptureExporter> getExporterClass();
}
