package com.jalvibex.library;

/**
 * Values range from no masking limits to the whole view hierarchy.
 */
public enum MaskMode {
    /**
     * No special masking restrictions.
     */
    None,

    /**
     * Masking is limited to specific rectangular regions of the UI.
     */
    Rects,

    /**
     * Masking mode that applies to the entire view hierarchy.
     */
    WholeScreen
}
