/*
 * Produces a growing sequence of long values, one per next() call, starting from an initial value
 * and multiplied by a factor at each step. After steps - 1 calls it keeps returning the last value
 * until reset.
 */
package com.jalvibex.library;

public class StepInterpolator {
    private long current;
    private boolean exponential;
    private float factor;
    private long initialValue;
    private int step;
    private int steps;

    public StepInterpolator(long value, int steps, float factor, boolean exponential) {
        this.initialValue = value;
        this.steps = steps;
        this.factor = factor;
        this.exponential = exponential;
        reset();
    }

    /**
     * Used only in exponential mode. With initial value 100, factor 2 and 5 steps, next() returns
     * 0, 100, 200, 400 and then 400 from then on. In this mode the product is rounded.
     */
    private long nextValue() {
        int i = this.step;
        if (i == 0) {
            return 0L;
        }
        return i == 1 ? this.initialValue : Math.round(this.current * this.factor);
    }

    public void reset() {
        this.step = 0;
        this.current = this.initialValue;
    }

    public long next() {
        if (this.isFinished())
            return this.current;

        if (exponential) {
            this.current = nextValue();
        } else {
            // Linear mode multiplies without rounding: the first call keeps the initial value, and
            // the cast truncates, so the same inputs give 100, 200, 400, 800 and then 800
            // repeatedly.
            float c = this.current;
            float f = this.step == 0 ? 1 : this.factor;
            this.current = (long) (c * f);
        }
        this.step++;
        return this.current;
    }

    /**
     * With steps of 1 or less the interpolator starts finished, so next() only ever returns the
     * initial value.
     */
    public boolean isFinished() {
        return this.step >= steps - 1;
    }
}
