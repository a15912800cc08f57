/*
 * Yields a growing sequence of values from startValue, each next() multiplying the last by factor,
 * with at most count values before it stops changing; reset() starts over. Example: start 1000,
 * factor 2 and count 4 give 1000, 2000, 4000, then 4000 again; with firstZero they give 0, 1000,
 * 2000, then 2000.
 */
package com.jalvibex.library.util;

public class Timeouts {

    public Timeouts(long startValue, int count, float factor, boolean firstZero) {
        mStartValue = startValue;
        mCount = count;
        mFactor = factor;
        mFirstZero = firstZero;

        reset();
    }

    public void reset() {
        mCurrentIndex = 0;
        mCurrentValue = mStartValue;
    }

    public long current() {
        return mCurrentValue;
    }

    public long next() {
        if (isFinished()) {
            return mCurrentValue;
        }

        if (mFirstZero) {
            mCurrentValue = getNextValueWithFirstZero();
        }
        else {
            // The first call keeps startValue; the cast truncates, while the firstZero branch
            // rounds.
            mCurrentValue = (long)(mCurrentValue * (mCurrentIndex == 0 ? 1 : mFactor));
        }

        ++mCurrentIndex;

        return mCurrentValue;
    }

    /**
     * With count 1 or less no step is ever taken and current() stays at startValue.
     */
    public boolean isFinished() {
        return mCurrentIndex >= mCount - 1;
    }

    private long getNextValueWithFirstZero() {
        switch (mCurrentIndex) {
            case 0:
                return 0;

            case 1:
                return mStartValue;

            default:
                return Math.round(mCurrentValue * mFactor);
        }
    }

    private long mStartValue;

    private int mCount;

    private boolean mFirstZero;

    private float mFactor;

    private int mCurrentIndex;

    private long mCurrentValue;

}
