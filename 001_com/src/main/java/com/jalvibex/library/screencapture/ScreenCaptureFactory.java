package com.jalvibex.library.screencapture;

import android.os.Build;
import android.os.Handler;
import android.view.Display;

import com.jalvibex.library.DisplayUtils;
import com.jalvibex.library.FrameListener;
import com.jalvibex.library.data.InternalVideoMode;

/**
 * Picks the frame source for a video mode: V1 draws the views, V2 records the default display
 * through MediaProjection, V3 copies the windows with PixelCopy (API 26+, else the view drawing).
 * V2 on another display records as V3 does, as ScreenCaptureManager does for secondary displays.
 */
final class ScreenCaptureFactory {
    private ScreenCaptureFactory() {
    }

    static FrameCaptureBase createCapture(InternalVideoMode mode, ScreenCaptureEventListener listener, Handler handler, FrameListener frameListener, Display display) {
        ScreenCapture screenCapture = (ScreenCapture) frameListener;
        if (mode == InternalVideoMode.V2 && DisplayUtils.isDefaultDisplayId(display.getDisplayId())) {
            return new MediaProjectionFrameCapture(listener, handler, screenCapture, InternalVideoMode.V2, display);
        }
        if ((mode == InternalVideoMode.V3 || mode == InternalVideoMode.V2) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new WindowCaptureEngine(listener, handler, screenCapture, InternalVideoMode.V3, display);
        }

        return new ViewFrameCapture(listener, handler, screenCapture, InternalVideoMode.V1, display);
    }
}
