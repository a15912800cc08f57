/*
 * Builds five shared composable lambdas once, when the class loads, each wrapping a singleton
 * content object under a fixed integer key. Callers pass these fields as slot content instead of
 * creating new lambdas. Field names need not match what they wrap: SubmitButtonContent uses
 * toolbarTitleContent, which wraps OkButtonLabel, as its button label.
 */
package com.jalvibex.library.feedback;

import androidx.compose.runtime.internal.ComposableLambda;
import androidx.compose.runtime.internal.ComposableLambdaKt;

/*
 * Holds ComposableLambda instances for reuse across feedback UI.
 */
public abstract class FeedbackComposables {

    /**
     * The integer is the lambda's fixed key, and false marks it as untracked.
     */
    public static final ComposableLambda toolbarTitleContent =
            ComposableLambdaKt.composableLambdaInstance(-270864791, false, OkButtonLabel.INSTANCE);

    public static final ComposableLambda inputFieldContent =
            ComposableLambdaKt.composableLambdaInstance(-403482040, false, RemoveButtonContent.INSTANCE);

    public static final ComposableLambda sendButtonContent =
            ComposableLambdaKt.composableLambdaInstance(939209859, false, CancelButtonContent.INSTANCE);

    public static final ComposableLambda messageListContent =
            ComposableLambdaKt.composableLambdaInstance(-747080111, false, ClearButtonContent.INSTANCE);

    public static final ComposableLambda dialogContent =
            ComposableLambdaKt.composableLambdaInstance(-787354310, false, InputPlaceholderContent.INSTANCE);

    // These instances are created but not kept.
    static {
        ComposableLambdaKt.composableLambdaInstance(701552628, false, LightPreviewContent.INSTANCE);
        ComposableLambdaKt.composableLambdaInstance(-911155297, false, DarkPreviewContent.INSTANCE);
    }
}
