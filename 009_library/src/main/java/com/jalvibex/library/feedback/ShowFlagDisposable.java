package com.jalvibex.library.feedback;

import androidx.compose.runtime.DisposableEffectResult;

/*
 * Disposable that clears the feedback isShowing flag when composable leaves composition.
 */
public final class ShowFlagDisposable implements DisposableEffectResult {

    public final FeedbackController controller;

    /**
     * Creates ShowFlagDisposable.
     *
     * @param controller FeedbackController whose isShowing flag to clear.
     */
    public ShowFlagDisposable(FeedbackController controller) {
        this.controller = controller;
    }

    @Override
    public void dispose() {
        // Only isShowing is cleared. pendingCallback is left as it is, unlike in ResetDisposable.
        this.controller.isShowing = false;
    }
}
