/*
 * Immutable record of an embed's id, type, friendly name and filename, equal by all four fields.
 */
package com.jalvibex.library.feedback

internal data class ChatEmbed(
    val id: Long,
    val type: String,
    val friendlyName: String,
    val filename: String
)
