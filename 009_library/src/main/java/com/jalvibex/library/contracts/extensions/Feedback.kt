/*
 * Adds to the base Extension the operations to open the feedback screen, set a default greeting
 * and attach a message listener.
 */
package com.jalvibex.library.contracts.extensions

import com.jalvibex.library.contracts.feedback.FeedbackListener

/**
 * Extension contract that JalvibexFeedback implements.
 */
interface Feedback : Extension {
    fun showFeedbackActivity()

    fun setDefaultFeedbackGreeting(greeting: String?)

    fun setOnNewFeedbackListener(listener: FeedbackListener?)
}
