/*
 * Defines how capture entries are exported: initialize takes a start and end timestamp, a path, a
 * recycle flag, an entry factory and options; entries are then handed to configureEntry and
 * processEntry, completePass ends a pass, and getExportedEntries returns the export entries,
 * possibly null.
 */
package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.shared.serialization.json.JsonSerializer;

import java.io.Closeable;
import java.util.List;

@Keep
public interface JalvibexCaptureExporter extends Closeable {
    void initialize(long startTimestamp, long endTimestamp, @NonNull final String path, boolean recycle,
                    @NonNull final JalvibexCaptureExportEntry.Factory factory, @NonNull final OptionsContainer options);

    /**
     * Optional hook; its default does nothing, so exporters need not override it.
     */
    default void configureEntry(@NonNull final JalvibexCaptureDataEntry entry) {}

    void processEntry(@NonNull final JalvibexCaptureDataEntry entry);

    void completePass();

    @Nullable
    default JsonSerializer getJsonSerializerForPiping() {
        return null;
    }

    default boolean needsAnotherPass() {
        return false;
    }

    @Nullable
    List<JalvibexCaptureExportEntry> getExportedEntries();
}
