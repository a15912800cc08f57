package com.jalvibex.library.util;

import com.jalvibex.library.StepInterpolator;

/**
 * Retry delays (StepInterpolator) under the names the older send code uses.
 */
public class Backoff extends StepInterpolator {
    public Backoff(long initialDelay, int steps, float factor, boolean exponential) {
        super(initialDelay, steps, factor, exponential);
    }

    public boolean isExhausted() {
        return isFinished();
    }

    public long nextDelay() {
        return next();
    }
}
