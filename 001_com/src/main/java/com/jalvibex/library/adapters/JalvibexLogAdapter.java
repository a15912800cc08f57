package com.jalvibex.library.adapters;

import androidx.annotation.RestrictTo;

/**
 * Switch of the log adapter: the log interception coordinator turns it on while its logcat reader
 * runs and off once logcat reports itself available or the reader stops.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class JalvibexLogAdapter {
    private static volatile boolean enabled;

    private JalvibexLogAdapter() {}

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
