package com.jalvibex.library.feedback;

import androidx.activity.OnBackPressedCallback;

/*
 * OnBackPressedCallback that finishes the activity when back is pressed.
 */
public final class BackPressCallback extends OnBackPressedCallback {

    public final FeedbackActivity activity;

    /**
     * Creates BackPressCallback.
     *
     * @param activity FeedbackActivity to finish on back press.
     */
    public BackPressCallback(FeedbackActivity activity) {
        // The callback is enabled from the start, so every back press finishes the activity
        // instead of using default back handling.
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        activity.finish();
    }
}
