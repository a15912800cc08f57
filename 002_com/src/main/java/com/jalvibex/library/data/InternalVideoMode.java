/*
 * Video-capture modes used internally, each mapped to a public VideoMode except UnityOpenGl, which
 * maps to null. merge combines two requested modes by their declaration order, first swapping V3
 * for a fallback when the SDK level is below JalvibexCore.MIN_V3_SDK_LEVEL or DeviceInfoProvider
 * flags the device. getByVideoMode maps a public mode back to its internal constant.
 */
package com.jalvibex.library.data;

import android.os.Build;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.util.DeviceInfoProvider;

public enum InternalVideoMode {
    None(VideoMode.None), V1(VideoMode.V1), V2(VideoMode.V2),
    UnityOpenGl(null), V3(VideoMode.V3), V4(VideoMode.V4);

    private final VideoMode mPublicMode;

    private static final InternalVideoMode sPixelCopyReplacement = V1;

    InternalVideoMode(VideoMode publicMode) {
        mPublicMode = publicMode;
    }

    public static InternalVideoMode merge(InternalVideoMode a, InternalVideoMode b, InternalVideoMode fallback) {
        // Replace V3 with the fallback mode on older SDK levels or on devices flagged by DeviceInfoProvider
        if (Build.VERSION.SDK_INT < JalvibexCore.MIN_V3_SDK_LEVEL || DeviceInfoProvider.isSpecialDevice()) {
            if (a == V3) {
                a = fallback;
            }
            if (b == V3) {
                b = fallback;
            }
        }

        // Declaration order gives None 0, V1 1, V2 2, UnityOpenGl 3, V3 4, V4 5. For example, V2
        // and V4 give V4, but V1 and V2 give V1, and UnityOpenGl and V4 give UnityOpenGl. a, b and
        // any substituted fallback must be non-null, since ordinal() is called on them.
        int first = Math.min(a.ordinal(), b.ordinal());
        int second = Math.max(a.ordinal(), b.ordinal());

        // V1 or V2 merged with UnityOpenGl, V3 or V4 yields the latter; otherwise the lower mode wins.
        if ((first == V2.ordinal() || first == V1.ordinal()) && (second == UnityOpenGl.ordinal() || second == V3.ordinal() || second == V4.ordinal())) {
            return values()[second];
        }

        return values()[first];
    }

    public static InternalVideoMode getByVideoMode(VideoMode mode) {
        for (InternalVideoMode internalMode : values()) {
            // This compares by identity, so a null argument matches UnityOpenGl, whose public mode
            // is null. A mode that no constant carries returns null.
            if (internalMode.mPublicMode == mode) {
                return internalMode;
            }
        }

        return null;
    }

    public boolean hasVideo() {
        return this != None;
    }

    public boolean capturesVideoWithKeyboard() {
        return this == V2;
    }
}
