/*
 * Keeps feedback messages in a SQLite database obtained from FeedbackDatabase and maps rows back
 * into FeedbackMessageImpl objects. insertMessage writes each message as one row in messages.
 * Reads either take the newest 256 messages with their embeds, resolved through the message_embeds
 * link table and then the embeds table, or take every undelivered message without embeds. Each
 * public method first asks for the database and returns at once, with nothing written or an empty
 * or zero result, when there is none or it is closed.
 */
package com.jalvibex.library.feedback

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.jalvibex.library.contracts.feedback.FeedbackMessageType

/**
 * SQLite-backed store for feedback messages and their embeds. Converts
 * table rows into the [FeedbackMessageImpl] model.
 */
internal class MessageStore(
    private val db: FeedbackDatabase,
    val embedFilesDir: String,
) {

    /**
     * timeSent and timeReceived are typed nullable but are forced with !! below, so callers must
     * pass both; a null throws before any row is written.
     */
    fun insertMessage(
        id: String,
        timeSent: Long?,
        timeReceived: Long?,
        timePresentation: Long,
        isRead: Boolean,
        isDelivered: Boolean,
        type: FeedbackMessageType,
        message: String,
    ) {
        val database = db.getDatabase() ?: return
        if (!database.isOpen) return

        // Capacity 9 matches the nine columns put below. Booleans are stored as 0 or 1, and the
        // type is stored both as its enum name and as the is_user_message flag, which
        // toMessageType falls back on.
        val values = ContentValues(9).apply {
            put("id", id)
            put("time_sent", timeSent!!)
            put("time_received", timeReceived!!)
            put("time_presentation", timePresentation)
            put("is_read", if (isRead) 1 else 0)
            put("is_delivered", if (isDelivered) 1 else 0)
            put("is_user_message", if (type == FeedbackMessageType.User) 1 else 0)
            put("type", type.name)
            put("message_text", message)
        }
        // When the insert hits a constraint, such as a repeated key, the old row is replaced
        // rather than the insert failing.
        database.insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Finds the embed ids linked to the message, then fetches each embed with its own query in
     * loadEmbed. Ids with no matching embeds row are skipped, and no sort is given, so the order
     * is whatever the query returns.
     */
    private fun loadEmbeds(db: SQLiteDatabase, messageId: String): ArrayList<ChatEmbed> {
        val list = arrayListOf<ChatEmbed>()
        val cursor = db.query(
            "message_embeds", arrayOf("embed_id"), "message_id=?", arrayOf(messageId),
            null, null, null,
        )
        cursor?.use {
            while (it.moveToNext()) {
                val embedId = it.getLong(0)
                loadEmbed(db, embedId)?.let { embed -> list.add(embed) }
            }
        }
        return list
    }

    /**
     * Returns null when no embeds row has the id; NULL text columns become empty strings, so
     * ChatEmbed never gets null fields.
     */
    private fun loadEmbed(db: SQLiteDatabase, embedId: Long): ChatEmbed? {
        val cursor = db.query(
            "embeds", arrayOf("id", "type", "friendly_name", "filename"),
            "id=?", arrayOf(embedId.toString()),
            null, null, null,
        )
        return cursor?.use {
            if (!it.moveToFirst()) return@use null
            ChatEmbed(
                id = it.getLong(0),
                type = it.getString(1) ?: "",
                friendlyName = it.getString(2) ?: "",
                filename = it.getString(3) ?: "",
            )
        }
    }

    // --- Reads ---

    fun getOldestPresentationTime(): Long {
        val database = db.getDatabase() ?: return 0L
        if (!database.isOpen) return 0L

        val cursor = database.rawQuery("SELECT MIN(time_presentation) FROM messages", null)
        return cursor?.use {
            // MIN over an empty table yields one row holding NULL, so the isNull check maps that
            // case to 0, as a missing database or cursor is.
            if (!it.moveToFirst() || it.isNull(0)) 0L else it.getLong(0)
        } ?: 0L
    }

    /**
     * A known type name wins; a null or unrecognised name falls back to the stored flag. For
     * example, typeName "Legacy" with is_user_message 1 gives User, and with 0 gives Server.
     * Notification cannot be recovered from the flag.
     */
    private fun toMessageType(typeName: String?, isUserMessage: Boolean): FeedbackMessageType {
        return when (typeName) {
            "Server" -> FeedbackMessageType.Server
            "User" -> FeedbackMessageType.User
            "Notification" -> FeedbackMessageType.Notification
            else -> if (isUserMessage) FeedbackMessageType.User else FeedbackMessageType.Server
        }
    }

    fun getRecentMessages(): List<FeedbackMessageImpl> {
        val database = db.getDatabase() ?: return emptyList()
        if (!database.isOpen) return emptyList()

        val list = arrayListOf<FeedbackMessageImpl>()
        val limit = 256
        // The inner query keeps the 256 rows with the latest time_presentation, and the outer one
        // puts them back into ascending order. With 300 stored messages the result is the 256
        // newest, oldest first, and the 44 earliest are left out.
        val cursor = database.rawQuery(
            """
            SELECT id, time_sent, time_received, time_presentation, is_read, is_delivered, is_user_message, type, message_text, meta_app_version, meta_sdk_version
            FROM (SELECT * FROM messages ORDER BY time_presentation DESC LIMIT ?)
            ORDER BY time_presentation ASC
            """.trimIndent(),
            arrayOf(limit.toString()),
        )

        cursor?.use {
            while (it.moveToNext()) {
                val id = it.getString(0) ?: ""
                val timeSent = if (it.isNull(1)) null else it.getLong(1)
                val timeReceived = if (it.isNull(2)) null else it.getLong(2)
                val timePresentation = it.getLong(3)
                val isRead = it.getInt(4) != 0
                val isDelivered = it.getInt(5) != 0
                val isUserMessage = it.getInt(6) != 0
                val typeName = it.getString(7)
                val messageText = it.getString(8) ?: ""
                val metaAppVersion = it.getString(9)
                val metaSdkVersion = it.getString(10)

                val messageType = toMessageType(typeName, isUserMessage)
                // Meta is attached only when both version columns are non-null; if either is
                // missing, both are dropped.
                val meta = if (metaAppVersion != null && metaSdkVersion != null) {
                    ChatMessageMeta(appVersion = metaAppVersion, sdkVersion = metaSdkVersion)
                } else null

                // Embeds are loaded with further queries on the same handle while this cursor is
                // still open.
                list.add(
                    FeedbackMessageImpl(
                        idValue = id,
                        timeSentValue = timeSent,
                        timeReceivedValue = timeReceived,
                        presentationTimeValue = timePresentation,
                        isReadValue = isRead,
                        isDeliveredValue = isDelivered,
                        messageTypeValue = messageType,
                        messageValue = messageText,
                        embedsValue = loadEmbeds(database, id),
                        metaValue = meta,
                    ),
                )
            }
        }
        return list
    }

    fun getUndeliveredMessages(): List<FeedbackMessageImpl> {
        val database = db.getDatabase() ?: return emptyList()
        if (!database.isOpen) return emptyList()

        val list = arrayListOf<FeedbackMessageImpl>()
        // Unlike getRecentMessages there is no limit: every row with is_delivered=0 comes back in
        // ascending presentation time, each with an empty embed list.
        val cursor = database.query(
            "messages",
            arrayOf(
                "id", "time_sent", "time_received", "time_presentation",
                "is_read", "is_delivered", "is_user_message", "type", "message_text",
                "meta_app_version", "meta_sdk_version",
            ),
            "is_delivered=0", null, null, null,
            "time_presentation ASC",
        )

        cursor?.use {
            while (it.moveToNext()) {
                val id = it.getString(0) ?: ""
                val timeSent = if (it.isNull(1)) null else it.getLong(1)
                val timeReceived = if (it.isNull(2)) null else it.getLong(2)
                val timePresentation = it.getLong(3)
                val isRead = it.getInt(4) != 0
                val isDelivered = it.getInt(5) != 0
                val isUserMessage = it.getInt(6) != 0
                val typeName = it.getString(7)
                val messageText = it.getString(8) ?: ""
                val metaAppVersion = it.getString(9)
                val metaSdkVersion = it.getString(10)

                val messageType = toMessageType(typeName, isUserMessage)
                val meta = if (metaAppVersion != null && metaSdkVersion != null) {
                    ChatMessageMeta(appVersion = metaAppVersion, sdkVersion = metaSdkVersion)
                } else null

                list.add(
                    FeedbackMessageImpl(
                        idValue = id,
                        timeSentValue = timeSent,
                        timeReceivedValue = timeReceived,
                        presentationTimeValue = timePresentation,
                        isReadValue = isRead,
                        isDeliveredValue = isDelivered,
                        messageTypeValue = messageType,
                        messageValue = messageText,
                        embedsValue = emptyList(),
                        metaValue = meta,
                    ),
                )
            }
        }
        return list
    }

    fun deleteMessage(messageId: String) {
        val database = db.getDatabase() ?: return
        if (!database.isOpen) return
        // Link rows in message_embeds are removed before the message row; rows in embeds are not
        // touched here.
        database.delete("message_embeds", "message_id=?", arrayOf(messageId))
        database.delete("messages", "id=?", arrayOf(messageId))
    }
}
