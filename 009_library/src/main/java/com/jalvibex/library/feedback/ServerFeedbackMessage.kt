package com.jalvibex.library.feedback

import java.io.Serializable

/**
 * Represents a single feedback message with metadata and status.
 *
 * @property _id Unique identifier for the message (optional).
 * @property type The sender type of the message.
 * @property status The read status of the message.
 * @property created_on Timestamp when the message was created.
 * @property received_on Timestamp when the message was received, or 0.
 * @property text The actual content of the message (optional).
 * @property environment Optional metadata map associated with the message.
 */
internal class ServerFeedbackMessage {
    /**
     * Stays null until assigned.
     */
    var _id: String? = null
    var type: MessageType = MessageType.User
    var status: MessageStatus = MessageStatus.Unread
    var created_on: Long = 0L
    /**
     * 0 means not received. compareMessageTimes then orders this message by created_on instead.
     */
    var received_on: Long = 0L
    var text: String? = null
    private var environment: Map<String, Serializable>? = null
}
