/*
 * Stores feedback chat messages and their attached embeds in a SQLite file named feedback.db
 * inside a "feedback" folder under the shared data root, at schema version 5. onCreate builds the
 * full version-5 schema, onUpgrade brings older files forward one step at a time, and
 * validateSchema checks that the expected tables and columns exist. These three must stay in step:
 * a new column has to be added to each of them, together with a version bump.
 */
package com.jalvibex.library.feedback

import android.database.sqlite.SQLiteDatabase
import com.jalvibex.library.shared.storage.JalvibexDataBase
import com.jalvibex.library.shared.storage.JalvibexFileStorageInfo
import com.jalvibex.library.shared.util.FilenameUtils

internal class FeedbackDatabase : JalvibexDataBase(
    FilenameUtils.concat(JalvibexFileStorageInfo.getInstance().rootDataFolderPath, "feedback")!!,
    "feedback.db",
    5
) {
    /**
     * Returns the base class's current database handle, which may be null.
     */
    fun getDatabase(): SQLiteDatabase? = database

    /**
     * Stops at the first missing table, then requires every column that onCreate defines. Only
     * column names are checked, not their types, defaults or constraints.
     */
    override fun validateSchema(db: SQLiteDatabase): Boolean {
        if (!tableExists(db, "messages")) return false
        if (!tableExists(db, "embeds")) return false
        if (!tableExists(db, "message_embeds")) return false

        return hasColumn(db, "messages", "id") &&
                hasColumn(db, "messages", "time_sent") &&
                hasColumn(db, "messages", "time_received") &&
                hasColumn(db, "messages", "time_presentation") &&
                hasColumn(db, "messages", "is_read") &&
                hasColumn(db, "messages", "is_delivered") &&
                hasColumn(db, "messages", "is_user_message") &&
                hasColumn(db, "messages", "type") &&
                hasColumn(db, "messages", "message_text") &&
                hasColumn(db, "messages", "meta_app_version") &&
                hasColumn(db, "messages", "meta_sdk_version") &&
                hasColumn(db, "embeds", "id") &&
                hasColumn(db, "embeds", "type") &&
                hasColumn(db, "embeds", "friendly_name") &&
                hasColumn(db, "embeds", "filename") &&
                hasColumn(db, "message_embeds", "message_id") &&
                hasColumn(db, "message_embeds", "embed_id")
    }

    /**
     * Binds the table name as a query argument and reports true when sqlite_master has at least
     * one matching table row.
     */
    private fun tableExists(db: SQLiteDatabase, name: String): Boolean {
        db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf(name)
        ).use { cursor ->
            return cursor.moveToFirst()
        }
    }

    /**
     * Message ids are text keys supplied by the caller. Embeds get auto-incremented integer ids,
     * and their filenames must be unique. The link table's composite key prevents linking the same
     * embed to the same message twice.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE messages (
                id TEXT PRIMARY KEY NOT NULL,
                time_sent INTEGER NOT NULL,
                time_received INTEGER NOT NULL,
                time_presentation INTEGER NOT NULL,
                is_read INTEGER NOT NULL DEFAULT 0,
                is_delivered INTEGER NOT NULL DEFAULT 0,
                is_user_message INTEGER NOT NULL,
                type TEXT NOT NULL,
                message_text TEXT NOT NULL,
                meta_app_version TEXT,
                meta_sdk_version TEXT
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE TABLE embeds (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                type TEXT NOT NULL,
                friendly_name TEXT NOT NULL,
                filename TEXT NOT NULL UNIQUE
            )
            """.trimIndent()
        )

        // SQLite applies these cascades only on a connection where foreign key enforcement is
        // switched on.
        db.execSQL(
            """
            CREATE TABLE message_embeds (
                message_id TEXT NOT NULL,
                embed_id INTEGER NOT NULL,
                PRIMARY KEY (message_id, embed_id),
                FOREIGN KEY (message_id) REFERENCES messages(id) ON DELETE CASCADE,
                FOREIGN KEY (embed_id) REFERENCES embeds(id) ON DELETE CASCADE
            )
            """.trimIndent()
        )

        // Indexes presentation time and the message side of the link table, for queries that
        // filter or sort on those columns.
        db.execSQL("CREATE INDEX idx_messages_time ON messages(time_presentation)")
        db.execSQL("CREATE INDEX idx_message_embeds_message ON message_embeds(message_id)")
    }

    /**
     * Each block runs when the stored version is below its number. A version-1 file runs all four
     * blocks in order, while a version-3 file runs only the blocks for 4 and 5. Columns added here
     * stay nullable, unlike their definitions in onCreate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE messages ADD COLUMN meta_app_version TEXT")
            db.execSQL("ALTER TABLE messages ADD COLUMN meta_sdk_version TEXT")
        }
        // Backfills type: rows with is_user_message 1 or NULL become 'User', rows with 0 become
        // 'Server', and any other value falls through to the final 'User' update.
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE messages ADD COLUMN type TEXT")
            db.execSQL("UPDATE messages SET type = 'User' WHERE type IS NULL AND (is_user_message = 1 OR is_user_message IS NULL)")
            db.execSQL("UPDATE messages SET type = 'Server' WHERE type IS NULL AND is_user_message = 0")
            db.execSQL("UPDATE messages SET type = 'User' WHERE type IS NULL")
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE messages ADD COLUMN time_presentation INTEGER")
            // For example, time_received 1700 gives presentation time 1700, while time_received 0
            // with time_sent 1650 gives 1650.
            db.execSQL("UPDATE messages SET time_presentation = CASE WHEN time_received != 0 THEN time_received ELSE time_sent END WHERE time_presentation IS NULL")
        }
        if (oldVersion < 5) {
            // ALTER TABLE accepts NOT NULL here because a default is supplied, so existing rows
            // read as not delivered.
            db.execSQL("ALTER TABLE messages ADD COLUMN is_delivered INTEGER NOT NULL DEFAULT 0")
        }
    }

    companion object {
        fun hasColumn(database: SQLiteDatabase, table: String, columnName: String): Boolean {
            database.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
                val nameIndex = cursor.getColumnIndexOrThrow("name")
                while (cursor.moveToNext()) {
                    if (columnName == cursor.getString(nameIndex)) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
