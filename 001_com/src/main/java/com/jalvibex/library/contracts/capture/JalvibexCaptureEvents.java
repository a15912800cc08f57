/*
 * Holds event name string constants; the private constructor prevents instantiation.
 */
package com.jalvibex.library.contracts.capture;

public final class JalvibexCaptureEvents {
    public static final String RESET_VIDEO_CAPTURE_PERMISSION = "com.jalvibex.event.video.reset_permission";

    private JalvibexCaptureEvents() {
    }
}
