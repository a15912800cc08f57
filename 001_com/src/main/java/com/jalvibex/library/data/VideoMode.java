package com.jalvibex.library.data;

/**
 * How the screen is recorded (the VideoMode launch option); None records no video.
 */
public enum VideoMode {
    None(0),
    V1(1),
    V2(2),
    V3(3),
    V4(4);

    private final int value;

    VideoMode(int value) {
        this.value = value;
    }

    /**
     * Null for an unknown value.
     */
    public static VideoMode fromIntValue(int value) {
        for (VideoMode mode : values()) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null;
    }
}
