/*
 * Declares what a wrapping layer reports about itself, namely version, optional build, type and an
 * optional string context map, alongside the data requests and report handling it inherits.
 */
package com.jalvibex.library.contracts.internal;

import android.graphics.Rect;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.DataRequestProvider;
import com.jalvibex.library.contracts.reporting.ReportHandler;

import java.util.Map;

@Keep
public interface JalvibexWrapper extends DataRequestProvider, ReportHandler {

    @NonNull
    String getWrapperVersion();

    @Nullable
    String getWrapperBuild();

    @NonNull
    String getWrapperType();

    @Nullable
    Map<String, String> getContext();

    /*
    * Lets a wrapper report its own lifecycle events. Does nothing by default.
    */
    default void onLifecycleEvent(@NonNull String name, @Nullable Object data) {}

    /**
     * Defaults to null; implementations may return rectangles for the given screen-buffer
     * orientation.
     */
    @Nullable
    default Rect[] getSecureRects(int screenBufferOrientation) { return null; }
}
