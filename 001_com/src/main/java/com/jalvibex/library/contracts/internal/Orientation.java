/*
 * Models screen orientation as five values and converts to it from stored ints, rotation angles,
 * Display rotation constants and Configuration orientations, and back to a Configuration
 * orientation. The width and height helpers swap a natural size for quarter turns. Conversions
 * given a natural size decide portrait or landscape from it, while the single-argument display
 * conversion maps the rotation constant alone.
 */
package com.jalvibex.library.contracts.internal;

import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum Orientation {
    Unknown(0),
    Portrait(1),
    PortraitUpsideDown(2),
    LandscapeLeft(3),
    LandscapeRight(4),
    ;

    private final int mIntValue;

    Orientation(int value) {
        mIntValue = value;
    }

    /**
     * Any value outside 0 to 4 maps to Unknown, so stored ints never fail to convert.
     */
    @NonNull
    public static Orientation fromIntValue(int value) {
        if (value == 0) {
            return Unknown;
        } else if (value == 1) {
            return Portrait;
        } else if (value == 2) {
            return PortraitUpsideDown;
        } else if (value == 3) {
            return LandscapeLeft;
        } else if (value == 4) {
            return LandscapeRight;
        } else {
            return Unknown;
        }
    }

    // Accepts either a Surface rotation constant or an angle in degrees.
    public static int getWidth(int naturalWidth, int naturalHeight, int orientation) {
        // Quarter turns swap the sides: getWidth(1080, 1920, 90) and getWidth(1080, 1920,
        // Surface.ROTATION_90) both return 1920. Any unlisted value, including
        // Surface.ROTATION_180 or 45, falls to default and keeps the natural width.
        switch (orientation) {
            default:
            case Surface.ROTATION_0:
            case 180:
                return naturalWidth;
            case Surface.ROTATION_90:
            case 90:
            case Surface.ROTATION_270:
            case 270:
                return naturalHeight;
        }
    }

    // Accepts either a Surface rotation constant or an angle in degrees.
    public static int getHeight(int naturalWidth, int naturalHeight, int orientation) {
        // Mirrors getWidth: getHeight(1080, 1920, 270) returns 1080, and any unlisted value keeps
        // the natural height.
        switch (orientation) {
            default:
            case Surface.ROTATION_0:
            case 180:
                return naturalHeight;
            case Surface.ROTATION_90:
            case 90:
            case Surface.ROTATION_270:
            case 270:
                return naturalWidth;
        }
    }

    @NonNull
    public static Orientation fromAngle(int naturalWidth, int naturalHeight, int angle) {
        // Equal sides count as portrait-natural, so a square size follows the portrait branch.
        boolean isLandscapeNatural = naturalWidth > naturalHeight;

        // For a 1920x1080 natural size, 0 gives LandscapeLeft and 90 gives Portrait; for
        // 1080x1920, 0 gives Portrait and 90 gives LandscapeLeft. Angles other than the four right
        // angles give Unknown.
        switch (angle) {
            case 0:
                return isLandscapeNatural ? LandscapeLeft : Portrait;
            case 90:
                return isLandscapeNatural ? Portrait : LandscapeLeft;
            case 180:
                return isLandscapeNatural ? LandscapeRight : PortraitUpsideDown;
            case 270:
                return isLandscapeNatural ? PortraitUpsideDown : LandscapeRight;
            default:
                return Unknown;
        }
    }

    /**
     * A null display gives Unknown; otherwise the rotation is mapped without the display's natural
     * size.
     */
    @NonNull
    public static Orientation fromDisplay(@Nullable Display display) {
        if (display == null) {
            return Orientation.Unknown;
        }

        return fromDisplayRotation(display.getRotation());
    }

    @NonNull
    public static Orientation fromDisplayRotation(int naturalWidth, int naturalHeight, int rotation) {
        // Converts the Surface constant to degrees and defers to fromAngle, so the natural size
        // decides the result; other values give Unknown.
        switch (rotation) {
            case Surface.ROTATION_0:
                return Orientation.fromAngle(naturalWidth, naturalHeight, 0);
            case Surface.ROTATION_90:
                return Orientation.fromAngle(naturalWidth, naturalHeight, 90);
            case Surface.ROTATION_180:
                return Orientation.fromAngle(naturalWidth, naturalHeight, 180);
            case Surface.ROTATION_270:
                return Orientation.fromAngle(naturalWidth, naturalHeight, 270);
            default:
                return Orientation.Unknown;
        }
    }

    @NonNull
    public static Orientation fromDisplayRotation(int rotation) {
        // Ignores the natural size: ROTATION_0 is always Portrait, and any value other than the
        // first three, not just ROTATION_270, gives LandscapeLeft.
        switch (rotation) {
            case Surface.ROTATION_0:
                return Orientation.Portrait;
            case Surface.ROTATION_90:
                return Orientation.LandscapeRight;
            case Surface.ROTATION_180:
                return Orientation.PortraitUpsideDown;
            default:
            case Surface.ROTATION_270:
                return Orientation.LandscapeLeft;
        }
    }

    @NonNull
    public static Orientation fromConfiguration(int configOrientation) {
        // Undefined gives Unknown and landscape gives LandscapeLeft; portrait and every other
        // value give Portrait.
        switch (configOrientation) {
            case Configuration.ORIENTATION_UNDEFINED:
                return Orientation.Unknown;
            default:
            case Configuration.ORIENTATION_PORTRAIT:
                return Orientation.Portrait;
            case Configuration.ORIENTATION_LANDSCAPE:
                return Orientation.LandscapeLeft;
        }
    }

    public int getIntValue() {
        return mIntValue;
    }

    /**
     * Unknown reports as portrait, so the result is always either portrait or landscape and never
     * undefined.
     */
    public int getAsConfigurationOrientation() {
        switch (this) {
            default:
            case Unknown:
            case Portrait:
            case PortraitUpsideDown:
                return Configuration.ORIENTATION_PORTRAIT;
            case LandscapeLeft:
            case LandscapeRight:
                return Configuration.ORIENTATION_LANDSCAPE;
        }
    }

    /**
     * Unknown is neither landscape nor portrait, so both checks return false for it.
     */
    public boolean isLandscape() {
        return this == LandscapeLeft || this == LandscapeRight;
    }

    public boolean isPortrait() {
        return this == Portrait || this == PortraitUpsideDown;
    }
}
