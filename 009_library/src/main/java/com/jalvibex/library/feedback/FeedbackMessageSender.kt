/*
 * Sends one feedback message draft to the server and turns the reply into a ServerFeedbackMessage.
 * sendMessage builds a JSON body nested under a "message" key and posts it to the thread messages
 * endpoint through the shared communication manager. It then checks the response and parses the
 * returned object with the companion helpers, which are public and usable on their own. Failures
 * detected here are thrown as Exception rather than returned as null.
 */
package com.jalvibex.library.feedback

import com.jalvibex.library.communication.ApiRequest
import com.jalvibex.library.communication.ApiResponse
import com.jalvibex.library.communication.JalvibexCommunicationManager
import com.jalvibex.library.shared.serialization.json.JalvibexJsonSerializer
import com.jalvibex.library.shared.serialization.json.JsonObject
import com.jalvibex.library.shared.util.TimeUtils
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

internal class FeedbackMessageSender {
    fun sendMessage(message: FeedbackMessageDraft): ServerFeedbackMessage {
        val output = ByteArrayOutputStream(512)
        val serializer = JalvibexJsonSerializer(output)
        serializer.startObject()
        serializer.startObjectWithKey("message")
        serializer.putKeyValue("text", message.text)
        serializer.putKeyValue("created_on", message.createdOn, true)
        // local_id is written only when the draft has one, so a draft without it sends just text
        // and created_on.
        if (message.localId != null) {
            serializer.putKeyValue("local_id", message.localId, true)
        }
        serializer.endObject()
        // The two endObject calls close the "message" object and then the outer object, matching
        // the two opens above.
        serializer.endObject()
        val payload = String(output.toByteArray(), StandardCharsets.UTF_8)
        val request = ApiRequest.Builder()
            .post("apps/{app_token}/feedback/threads/_/messages")
            .jsonBody(payload)
            .build()
        val response = JalvibexCommunicationManager.getInstance().executeApiRequest(request)
        checkResponse(response)
        // A successful response with no result body is still treated as a failure.
        val result = response.result() ?: throw Exception("Send response missing result")
        return parseMessage(result)
    }

    companion object {
        /**
         * Error text from the response is preferred, and the HTTP code is reported only when no
         * error is present.
         */
        fun checkResponse(response: ApiResponse) {
            if (!response.ok()) {
                val err = response.error()
                if (err != null) {
                    throw Exception("API error: $err")
                }
                throw Exception("API request failed (HTTP ${response.httpCode()})")
            }
        }

        fun parseMessage(json: JsonObject): ServerFeedbackMessage {
            return ServerFeedbackMessage().apply {
                _id = json.optString("_id", null)
                created_on = TimeUtils.toTimestamp(json.optString("created_on", null))
                received_on = TimeUtils.toTimestamp(json.optString("received_on", null))
                text = json.optString("text", null)

                // Any type other than "developer" in any letter case, including a missing one,
                // becomes User. Status works the same way: it becomes Read only for "read" and
                // Unread otherwise.
                val type: String = json.optString("type", "") ?: ""
                this.type = if ("developer".equals(type, ignoreCase = true)) MessageType.Developer else MessageType.User

                val status: String = json.optString("status", "") ?: ""
                this.status = if ("read".equals(status, ignoreCase = true)) MessageStatus.Read else MessageStatus.Unread
            }
        }
    }
}
