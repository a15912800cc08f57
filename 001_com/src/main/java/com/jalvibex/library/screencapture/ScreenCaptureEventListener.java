package com.jalvibex.library.screencapture;

import android.util.Size;
import android.view.Display;

import com.jalvibex.library.DiskStatus;
import com.jalvibex.library.PlaneLayout;

import java.nio.ByteBuffer;

/**
 * Events a frame source reports to its ScreenCapture.
 */
interface ScreenCaptureEventListener {
    void onFrameAvailable(ByteBuffer byteBuffer, PlaneLayout frameInfo, DiskStatus diskStatus, long timestamp, boolean screenshotMode, int orientation, Size captureSize, Display display);

    void onDisplayVideoStarted(Display display, boolean isMediaProjectionActive);

    void onDisplayPreparing(Display display, boolean captureVideo);
}
