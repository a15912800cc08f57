package com.jalvibex.library.contracts.lifecycle

/**
 * JalvibexFeedback dispatches BeforeFeedbackShown just before it starts the activity.
 */
interface FeedbackLifecycleEvents {
    companion object {
        const val BeforeFeedbackShown = "com.jalvibex.lifecycle.BeforeFeedbackShown"
        const val AfterFeedbackShown = "com.jalvibex.lifecycle.AfterFeedbackShown"
    }
}
