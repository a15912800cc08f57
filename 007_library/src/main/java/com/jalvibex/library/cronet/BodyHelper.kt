/*
 * Decides from a Content-Type value whether a body is textual, picks the charset for decoding it,
 * and joins collected byte chunks into one decoded String.
 */
package com.jalvibex.library.cronet

import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Locale

internal object BodyHelper {

    fun isTextualBody(contentType: String?): Boolean {
        if (contentType == null) {
            return false
        }

        val lower = contentType.lowercase(Locale.US)
        if (lower.startsWith("text/")) {
            return true
        }

        val slash = lower.indexOf('/')
        if (slash < 0) {
            return false
        }

        // The subtype stops at the first semicolon after the slash, so parameters are excluded:
        // "application/vnd.api+json; charset=utf-8" gives "vnd.api+json", which matches json.
        val semi = lower.indexOf(';', slash)
        val subtype = if (semi >= 0) lower.substring(slash + 1, semi).trim() else lower.substring(slash + 1).trim()

        return subtype.contains("json")
            || subtype.contains("xml")
            || subtype.contains("x-www-form-urlencoded")
    }

    fun parseCharset(contentType: String?): Charset {
        if (contentType == null) {
            return Charsets.UTF_8
        }

        val lower = contentType.lowercase(Locale.US)
        // The search is case-insensitive, but the value is cut from the original string; for
        // text/html; charset="ISO-8859-1"; x=y the result is ISO-8859-1.
        val start = lower.indexOf("charset=")
        if (start < 0) {
            return Charsets.UTF_8
        }

        val value = contentType.substring(start + "charset=".length).trim().let { raw ->
            val semi = raw.indexOf(';')
            val cut = if (semi >= 0) raw.substring(0, semi).trim() else raw
            if (cut.length >= 2 && cut.startsWith("\"") && cut.endsWith("\"")) {
                cut.substring(1, cut.length - 1)
            } else {
                cut
            }
        }

        // An unknown, malformed or empty charset name makes forName throw, and UTF-8 is used
        // instead.
        return try {
            Charset.forName(value)
        } catch (ignore: Exception) {
            Charsets.UTF_8
        }
    }

    /**
     * Concatenating before decoding keeps multi-byte characters that span chunk boundaries intact;
     * for example, parts of 3 and 5 bytes are copied into one 8-byte array, and a single part is
     * decoded without copying.
     */
    fun joinParts(parts: ArrayList<ByteArray>, charset: Charset): String {
        if (parts.isEmpty()) {
            return ""
        }
        if (parts.size == 1) {
            return String(parts[0], charset)
        }

        var totalSize = 0
        for (part in parts) {
            totalSize += part.size
        }

        val joined = ByteArray(totalSize)
        var offset = 0
        for (part in parts) {
            System.arraycopy(part, 0, joined, offset, part.size)
            offset += part.size
        }

        return String(joined, charset)
    }
}
