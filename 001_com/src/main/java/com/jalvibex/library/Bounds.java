package com.jalvibex.library;

import java.io.Serializable;

/**
 * On-screen edges of a captured view, in pixels.
 */
public class Bounds implements Serializable {
    public final float left;
    public final float top;
    public final float right;
    public final float bottom;

    public Bounds(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
