/*
 * Contract for pausing, resuming, stopping and querying screen capture; getInstance returns the
 * handler kept by ScreenCaptureRequestPermissionsActivity, which takes the activity result through
 * onActivityResult.
 */
package com.jalvibex.library.screencapture;

import android.content.Intent;

public interface ScreenCaptureController {
    static ScreenCaptureController getInstance() { return ScreenCaptureRequestPermissionsActivity.getMediaProjectionHandler(); }
    void onActivityResult(int resultCode, Intent data, boolean isVirtualDisplay);
    boolean isCapturing();
    void resume();
    void pause();
    boolean isNotPaused();
    boolean isFrameFormed();
    void stopCapture();
    boolean isStarted2();
    boolean isStopped();
}
