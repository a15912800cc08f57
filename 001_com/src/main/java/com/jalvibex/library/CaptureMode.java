/*
 * Enum of two capture modes, Video and SingleFrame, with no behavior.
 */
package com.jalvibex.library;

public enum CaptureMode {
    Video,
    SingleFrame
}
