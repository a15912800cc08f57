package com.jalvibex.library.data;

import com.jalvibex.library.shared.util.TimeUtils;

/**
 * How often frames are captured (the FrameRate launch option), in frames per second.
 */
public enum FrameRate {
    Low(1, 5),
    Medium(2, 10),
    High(3, 15),
    Raw(4, 30);

    private final int value;
    private final int framesPerSecond;

    FrameRate(int value, int framesPerSecond) {
        this.value = value;
        this.framesPerSecond = framesPerSecond;
    }

    /**
     * Null for an unknown value.
     */
    public static FrameRate fromIntValue(int value) {
        for (FrameRate rate : values()) {
            if (rate.value == value) {
                return rate;
            }
        }
        return null;
    }

    /**
     * The time between two frames, e.g. 66 ms for High; defaultMs for a null rate.
     */
    public static long getFrameDurationMs(FrameRate frameRate, long defaultMs) {
        if (frameRate == null) {
            return defaultMs;
        }
        return TimeUtils.MILLISECONDS_IN_SECOND / frameRate.framesPerSecond;
    }
}
