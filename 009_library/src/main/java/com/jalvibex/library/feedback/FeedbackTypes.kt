package com.jalvibex.library.feedback

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/**
 * Who wrote a message on the server's side: the app's developer (a reply) or the user.
 */
internal enum class MessageType { Developer, User }

/**
 * Read and Unread are the server's status of a message; PENDING, SENT, RECEIVED and READ are the
 * delivery states shown under an outgoing bubble.
 */
internal enum class MessageStatus { Unread, Read, PENDING, SENT, RECEIVED, READ }

/**
 * App and SDK versions a message was written with.
 */
internal data class ChatMessageMeta(val appVersion: String, val sdkVersion: String)

/**
 * The feedback preferences (email, email_requested, greeting).
 */
internal typealias FeedbackSettings = FeedbackPreferences

internal object FeedbackConstants {
    val arrowIconStyle = TextStyle(fontSize = 16.sp)
}

/**
 * Colors of the feedback screen. Each argument is a packed Compose Color value as ColorResolver
 * returns it.
 */
class FeedbackColors(
    background: Long,
    headerText: Long,
    headerIcon: Long,
    incomingBubble: Long,
    outgoingBubble: Long,
    incomingText: Long,
    outgoingText: Long,
    dateText: Long,
    inputText: Long,
    inputHint: Long,
    bottomDelimiterBackground: Long,
    versionChangedBackground: Long,
    versionChangedText: Long,
    emailSkip: Long,
    emailBackground: Long,
) {
    val background = Color(background.toULong())
    val headerText = Color(headerText.toULong())
    val headerIcon = Color(headerIcon.toULong())
    val incomingBubbleColor = Color(incomingBubble.toULong())
    val outgoingBubbleColor = Color(outgoingBubble.toULong())
    val incomingTextColor = Color(incomingText.toULong())
    val outgoingTextColor = Color(outgoingText.toULong())
    val dateText = Color(dateText.toULong())
    val inputText = Color(inputText.toULong())
    val inputHint = Color(inputHint.toULong())
    val bottomDelimiter = Color(bottomDelimiterBackground.toULong())
    val versionChangedBackground = Color(versionChangedBackground.toULong())
    val versionChangedText = Color(versionChangedText.toULong())
    val emailSkipText = Color(emailSkip.toULong())
    val emailBackground = Color(emailBackground.toULong())

    val titleText get() = headerText
    val notificationTextColor get() = dateText
    val textColor get() = inputText
    val editHintColor get() = inputHint
    val linkColor get() = inputText
    val backgroundColor get() = background
}
