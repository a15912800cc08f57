package com.jalvibex.library.contracts.feedback

import androidx.annotation.Keep

/**
 * Keep preserves the interface and its method names under code shrinking, since apps implement it.
 */
@Keep
interface FeedbackListener {
    /**
     * Called when new messages are received.
     *
     * @param newMessages List of new messages that arrived.
     */
    fun onNewMessagesReceived(newMessages: List<String>)

    /**
     * Called when a new message is sent.
     *
     * @param message The sent message.
     */
    fun onNewMessageSent(message: String)
}
