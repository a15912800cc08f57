/*
 * Contract for an exported capture entry that is both a report file and Serializable; its nested
 * Factory, which exporters receive in initialize, builds entries from a type identifier and type
 * name plus an optional path and optional serializable attributes.
 */
package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.reporting.ReportFile;

import java.io.Serializable;
import java.util.Map;

@Keep
public interface JalvibexCaptureExportEntry extends ReportFile, Serializable {
    interface Factory {
        @NonNull
        JalvibexCaptureExportEntry createEntry(@NonNull final String typeIdentifier,
                                             @NonNull final String typeName,
                                             @Nullable final String path,
                                             @Nullable final Map<String, Serializable> attributes);
    }
}
