package com.jalvibex.library;

import java.io.Serializable;

/**
 * On-screen edges of a captured view, in pixels.
 */
class Bounds implements Serializable {
    final float left;
    final float top;
    final float right;
    final float bottom;

    Bounds(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
