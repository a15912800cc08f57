package com.jalvibex.library.feedback

import com.jalvibex.library.communication.ApiRequest
import com.jalvibex.library.communication.JalvibexCommunicationManager
import com.jalvibex.library.shared.util.TimeUtils

/**
 * Fetches up to 20 messages from the server.
 * 
 * @param sender The message sender instance
 * @param since Timestamp to fetch messages since (0 also requests the greeting)
 * @return List of fetched messages
 */
internal fun fetchMessagesSince(sender: FeedbackMessageSender, since: Long): List<ServerFeedbackMessage> {
    // A positive since value is sent as ISO 8601. Zero or a negative value is sent as the literal
    // "0".
    val sinceDateString = if (since > 0) {
        TimeUtils.toIso8601String(since)
    } else {
        "0"
    }
    // The greeting is requested only for exactly 0. A negative since also sends "0", but with
    // greeting=false.
    val isGreeting = since == 0L

    val request = ApiRequest.Builder()
        .get("apps/{app_token}/feedback/threads/_/messages")
        .addQueryParam("since", sinceDateString)
        .addQueryParam("limit", "20")
        .addQueryParam("greeting", isGreeting.toString())
        .build()

    val response = JalvibexCommunicationManager.getInstance().executeApiRequest(request)
    FeedbackMessageSender.checkResponse(response)

    // A missing result or messages list gives an empty list, not an error.
    val result = response.result() ?: return emptyList()
    val messagesArray = result.optList("messages") ?: return emptyList()

    val messages = ArrayList<ServerFeedbackMessage>(messagesArray.size())
    for (i in 0 until messagesArray.size()) {
        val msg = FeedbackMessageSender.parseMessage(messagesArray.getObject(i))
        messages.add(msg)
    }
    // Sorted locally, so the server's order is not relied on.
    FeedbackComparators.sortMessages(messages)

    return messages
}
