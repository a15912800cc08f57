package com.jalvibex.library.feedback;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/*
 * Holds ComposableLambda instances for feedback UI icons.
 */
public abstract class IconComposables {

    /**
     * These are single shared instances created at class load and reused by every composition.
     */
    public static final ComposableLambda arrowIconContent =
            ComposableLambdaKt.composableLambdaInstance(-266189727, false, ArrowIconContent.INSTANCE);

    /**
     * Lambda for the copy icon.
     */
    public static final ComposableLambda copyIconContent =
            ComposableLambdaKt.composableLambdaInstance(-1557228546, false, CopyIconContent.INSTANCE);
}
