/*
 * Immutable value for one feedback chat message that implements FeedbackMessage by returning its
 * constructor values through read-only properties. Several properties are aliases of a single
 * value: text and message, isOutgoing and isUserMessage, isSent and isDelivered, receivedAt and
 * timeReceived. Data-class equality and hashing compare all ten constructor values, including the
 * embeds list.
 */
package com.jalvibex.library.feedback

import com.jalvibex.library.contracts.feedback.FeedbackMessage
import com.jalvibex.library.contracts.feedback.FeedbackMessageType

internal data class FeedbackMessageImpl(
    private val idValue: String,
    private val timeSentValue: Long?,
    private val timeReceivedValue: Long?,
    private val presentationTimeValue: Long,
    private val isReadValue: Boolean,
    private val isDeliveredValue: Boolean,
    private val messageTypeValue: FeedbackMessageType,
    private val messageValue: String,
    private val embedsValue: List<ChatEmbed>,
    private val metaValue: ChatMessageMeta?
) : FeedbackMessage {
    val id: String get() = idValue
    override val timeSent: Long? get() = timeSentValue
    override val timeReceived: Long? get() = timeReceivedValue
    val timePresentation: Long get() = presentationTimeValue
    val isRead: Boolean get() = isReadValue
    val isDelivered: Boolean get() = isDeliveredValue
    override val type: FeedbackMessageType get() = messageTypeValue
    override val message: String get() = messageValue
    val text: String get() = messageValue
    val embeds: List<ChatEmbed> get() = embedsValue
    val meta: ChatMessageMeta? get() = metaValue
    /**
     * Whether a message is the user's depends only on its type, with no separate flag.
     */
    fun isUserMessage(): Boolean = type == FeedbackMessageType.User
    fun isOutgoing(): Boolean = isUserMessage()

    /**
     * Sent means the server has taken the message; receivedAt is its receipt time on the server.
     */
    val isSent: Boolean get() = isDeliveredValue
    val receivedAt: Long? get() = timeReceivedValue

    /**
     * Replaces the generated data-class text with a ChatMessage label that lists the public
     * properties.
     */
    override fun toString(): String =
        "ChatMessage(id=$id, timeSent=$timeSent, timeReceived=$timeReceived, timePresentation=$timePresentation, " +
                "isRead=$isRead, isDelivered=$isDelivered, type=$type, message=$message, embeds=$embeds, meta=$meta)"
}
