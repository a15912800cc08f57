/*
 * Contract for a closeable session over capture parts, exposing a generation number, the part
 * list, start and end timestamps, and a path that can be set to null.
 */
package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.util.List;

@Keep
public interface JalvibexCapturePartManagerSession extends Closeable {
    long getGeneration();

    @NonNull
    List<? extends JalvibexCapturePartInfo> getParts();

    void clear();

    void setPath(@Nullable final String path);

    @Nullable
    String getPath();

    long getStartTimestamp();

    long getEndTimestamp();
}
