/*
 * Maps a display rotation angle in degrees to a device orientation code, using the display's
 * current width and height to choose between the portrait and landscape variants. getIntValue
 * gives the code that orientation events carry.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.util.SizeCompat;

public enum Orientations {
    UIDeviceOrientationUnknown(0),
    UIDeviceOrientationPortrait(1),
    UIDeviceOrientationPortraitUpsideDown(2),
    UIDeviceOrientationLandscapeLeft(3),
    UIDeviceOrientationLandscapeRight(4);

    private final int mIntValue;

    Orientations(int value) {
        mIntValue = value;
    }

    public int getIntValue() {
        return mIntValue;
    }

    /**
     * Angles 0 and 90 give the first variant, 180 and 270 the second, and any other angle gives
     * Unknown; a square display counts as portrait. Example: 1920x1080 at 180 gives LandscapeRight
     * (4), 1080x1920 at 90 gives Portrait (1).
     */
    public static Orientations fromAngle(SizeCompat displaySize, int angle) {
        boolean wasLandscape = displaySize.getWidth() > displaySize.getHeight();
        if ( angle == 0 ) {
            return wasLandscape ? Orientations.UIDeviceOrientationLandscapeLeft : Orientations.UIDeviceOrientationPortrait;
        }
        if ( angle == 90 ) {
            return wasLandscape ? Orientations.UIDeviceOrientationLandscapeLeft : Orientations.UIDeviceOrientationPortrait;
        }
        if ( angle == 180 ) {
            return wasLandscape ? Orientations.UIDeviceOrientationLandscapeRight : Orientations.UIDeviceOrientationPortraitUpsideDown;
        }
        if ( angle == 270 ) {
            return wasLandscape ? Orientations.UIDeviceOrientationLandscapeRight : Orientations.UIDeviceOrientationPortraitUpsideDown;
        }

        return Orientations.UIDeviceOrientationUnknown;
    }
}
