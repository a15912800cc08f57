/*
 * Kinds of feedback message, each carrying a fixed Int code from 1 to 3.
 */
package com.jalvibex.library.contracts.feedback

enum class FeedbackMessageType(val value: Int) {
    User(1),
    Server(2),
    Notification(3),
}
