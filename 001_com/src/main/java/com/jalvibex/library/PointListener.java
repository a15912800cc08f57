/*
 * Callback that receives one point as a float timestamp and value.
 */
package com.jalvibex.library;

public interface PointListener {
    void onPoint(float timestamp, float value);
}
