package com.jalvibex.library.feedback;

import androidx.compose.runtime.DisposableEffectResult;

/*
 * Disposable that resets feedback controller state when composable leaves composition.
 */
public final class ResetDisposable implements DisposableEffectResult {

    public final FeedbackController controller;

    /**
     * Creates ResetDisposable for given FeedbackController.
     *
     * @param controller FeedbackController whose state to reset on dispose.
     */
    public ResetDisposable(FeedbackController controller) {
        this.controller = controller;
    }

    @Override
    public void dispose() {
        // Both pendingCallback and isShowing are cleared when the composable leaves composition.
        // ShowFlagDisposable clears only isShowing.
        this.controller.pendingCallback = null;
        this.controller.isShowing = false;
    }
}
