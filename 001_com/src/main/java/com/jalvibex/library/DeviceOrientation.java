/*
 * Converts Android display readings into one of five orientation constants. The readings can be a
 * width and height with a rotation angle, a Surface rotation code, or a Configuration orientation.
 * Each constant carries a fixed int code and an axis, where 1 means portrait and 2 means
 * landscape. The three converters do not agree with each other: for the same quarter turn,
 * fromSizeAndAngle and fromSurfaceRotation can pick opposite landscape sides, so callers should
 * not mix their results.
 */
package com.jalvibex.library;

import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;

public enum DeviceOrientation {
     UIDeviceOrientationUnknown(0),
     UIDeviceOrientationPortrait(1),
     UIDeviceOrientationPortraitUpsideDown(2),
     UIDeviceOrientationLandscapeLeft(3),
     UIDeviceOrientationLandscapeRight(4);

    private final int value;

    DeviceOrientation(int value) {
        this.value = value;
    }

    /**
     * Landscape means strictly wider than tall, so a square display counts as portrait. Angles 0
     * and 90 give LandscapeLeft or Portrait, and angles 180 and 270 give LandscapeRight or
     * PortraitUpsideDown. For example, 1920x1080 at 180 gives LandscapeRight. Any angle outside
     * these four values gives Unknown.
     */
    public static DeviceOrientation fromSizeAndAngle(int width, int height, int angle) {
        boolean landscape = width > height;
        if (angle == 0) {
            return landscape ? UIDeviceOrientationLandscapeLeft : UIDeviceOrientationPortrait;
        } else if (angle == 90) {
            return landscape ? UIDeviceOrientationLandscapeLeft : UIDeviceOrientationPortrait;
        } else if (angle == 180) {
            return landscape ? UIDeviceOrientationLandscapeRight : UIDeviceOrientationPortraitUpsideDown;
        } else if (angle == 270) {
            return landscape ? UIDeviceOrientationLandscapeRight : UIDeviceOrientationPortraitUpsideDown;
        }
        return UIDeviceOrientationUnknown;
    }

    public static DeviceOrientation fromDisplay(Display display) {
        if (display == null) {
            return UIDeviceOrientationUnknown;
        }
        return fromSurfaceRotation(display.getRotation());
    }

    public static DeviceOrientation fromSurfaceRotation(int rotation) {
        // ROTATION_0 gives Portrait, ROTATION_90 gives LandscapeRight and ROTATION_180 gives
        // PortraitUpsideDown; every other code, including ROTATION_270, falls through to
        // LandscapeLeft.
        if (rotation != Surface.ROTATION_0) {
            return rotation != Surface.ROTATION_90 ? rotation != Surface.ROTATION_180 ? UIDeviceOrientationLandscapeLeft : UIDeviceOrientationPortraitUpsideDown : UIDeviceOrientationLandscapeRight;
        }
        return UIDeviceOrientationPortrait;
    }

    public static DeviceOrientation fromConfigurationOrientation(int orientation) {
        if (orientation == Configuration.ORIENTATION_UNDEFINED) {
            return UIDeviceOrientationUnknown;
        }
        // Any value other than undefined or landscape, including square, is reported as Portrait.
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? UIDeviceOrientationLandscapeLeft : UIDeviceOrientationPortrait;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Unknown shares axis 1 with the portrait constants, so callers cannot tell it apart from
     * portrait by axis alone.
     */
    public int getAxis() {
        switch (this) {
            case UIDeviceOrientationPortrait:
                return 1;
            case UIDeviceOrientationPortraitUpsideDown:
                return 1;
            case UIDeviceOrientationLandscapeLeft:
                return 2;
            case UIDeviceOrientationLandscapeRight:
                return 2;
            case UIDeviceOrientationUnknown:
                return 1;
            default:
                return 1;
        }
    }
}
