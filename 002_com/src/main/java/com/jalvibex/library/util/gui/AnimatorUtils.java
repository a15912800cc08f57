/*
 * Reports an animator's length: from API 24 the total duration, which counts start delay and
 * repeats, and before that the single-cycle duration.
 */
package com.jalvibex.library.util.gui;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.os.Build;

public class AnimatorUtils {
    @SuppressLint("NewApi")
    public static long getAnimatorDuration(ValueAnimator animator) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? animator.getTotalDuration() : animator.getDuration();
    }
}
