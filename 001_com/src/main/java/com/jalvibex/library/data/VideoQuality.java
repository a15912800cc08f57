package com.jalvibex.library.data;

/**
 * Quality of the recorded video (the VideoQuality launch option).
 */
public enum VideoQuality {
    Default(0),
    Medium(1),
    High(2);

    private final int value;

    VideoQuality(int value) {
        this.value = value;
    }

    /**
     * Null for an unknown value.
     */
    public static VideoQuality fromIntValue(int value) {
        for (VideoQuality quality : values()) {
            if (quality.value == value) {
                return quality;
            }
        }
        return null;
    }
}
