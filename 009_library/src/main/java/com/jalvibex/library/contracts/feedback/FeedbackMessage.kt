/*
 * Read-only view of one message: its text, its type and optional sent and received times.
 */
package com.jalvibex.library.contracts.feedback

interface FeedbackMessage {
    val message: String

    val type: FeedbackMessageType

    val timeSent: Long?

    val timeReceived: Long?
}
