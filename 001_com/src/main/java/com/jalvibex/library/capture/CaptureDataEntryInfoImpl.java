/*
 * Immutable record of how one capture entry type is registered: the identifier that names its data
 * file, a display name, the entry class and an optional exporter class.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntryInfo;
import com.jalvibex.library.contracts.capture.JalvibexCaptureExporter;

final class CaptureDataEntryInfoImpl implements JalvibexCaptureDataEntryInfo {

    public final String typeIdentifier;
    public final String typeName;

    public final Class<? extends JalvibexCaptureDataEntry> entryClass;
    public final Class<? extends JalvibexCaptureExporter> exporterClass;

    /**
     * The raw Class parameters are assigned without a type check, so callers must pass an entry
     * class and an exporter class, or null, of the declared kinds.
     */
    CaptureDataEntryInfoImpl(String typeIdentifier, String typeName, Class entryClass, Class exporterClass) {
        this.entryClass = entryClass;
        this.exporterClass = exporterClass;
        this.typeIdentifier = typeIdentifier;
        this.typeName = typeName;
    }

    @Override
    @NonNull
    public String getTypeIdentifier() {
        return typeIdentifier;
    }

    @Override
    @NonNull
    public String getTypeName() {
        return typeName;
    }

    @Override
    @NonNull
    public Class<? extends JalvibexCaptureDataEntry> getEntryClass() {
        return entryClass;
    }

    /**
     * Null when the type was registered without an exporter.
     */
    @Override
    @Nullable
    public Class<? extends JalvibexCaptureExporter> getExporterClass() {
        return exporterClass;
    }
}
