package com.jalvibex.library.feedback

import com.jalvibex.library.contracts.feedback.FeedbackMessage
import com.jalvibex.library.contracts.feedback.FeedbackMessageType

/**
 * As a data class, equality covers every field, including embeds and meta. User status is derived
 * from type, not stored separately.
 */
internal data class FeedbackMessageImpl(
    private val id: String,
    private val timeSent: Long?,
    private val timeReceived: Long?,
    val timePresentation: Long,
    val isRead: Boolean,
    val isDelivered: Boolean,
    private val type: FeedbackMessageType,
    private val message: String,
    val embeds: List<ChatEmbed>,
    val meta: ChatMessageMeta?
) : FeedbackMessage {
    fun getId(): String = id
    override fun getTimeSent(): Long? = timeSent
    override fun getTimeReceived(): Long? = timeReceived
    fun isUserMessage(): Boolean = type == FeedbackMessageType.User
    override fun getType(): FeedbackMessageType = type
    override fun getMessage(): String = message

    /**
     * The output includes the full message text and is labelled ChatMessage.
     */
    override fun toString(): String =
        "ChatMessage(id=$id, timeSent=$timeSent, timeReceived=$timeReceived, timePresentation=$timePresentation, " +
                "isRead=$isRead, isDelivered=$isDelivered, type=$type, message=$message, embeds=$embeds, meta=$meta)"
}
