/*
 * Keeps one composable lambda that draws FeedbackEditor at full width on a white background,
 * filling every FeedbackColors slot from a fixed ARGB constant. Callers invoke instance() inside a
 * composition. Its palette matches LightPreviewContent entry for entry; only the trailing true
 * argument differs.
 */
package com.jalvibex.library.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
  * Provides a Composable preview of the feedback editor with a fixed color set
  * and its trailing flag enabled.
 */
object DarkPreviewContent {
    /**
     * Each colour goes in as Color.value, Compose's packed ULong, reinterpreted bit for bit by
     * toLong(), so FeedbackColors gets that encoding, not the 0xAARRGGBB literal; null and true
     * fill the next two positional parameters.
     */
    val instance : @Composable () -> Unit = {
        FeedbackEditor(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White),
            colors = FeedbackColors(
                background = Color(0xFFEDF1F6).value.toLong(),
                headerText = Color(0xFF637E99).value.toLong(),
                headerIcon = Color(0xFF637E99).value.toLong(),
                incomingBubble = Color(0xFF5F91E3).value.toLong(),
                outgoingBubble = Color(0xFFEBB2C9).value.toLong(),
                incomingText = Color(0xFFFFFFFF).value.toLong(),
                outgoingText = Color(0xFF000000).value.toLong(),
                dateText = Color(0xFFB4B4B4).value.toLong(),
                inputText = Color(0xFF637E99).value.toLong(),
                inputHint = Color(0xFFB4B4B4).value.toLong(),
                bottomDelimiterBackground = Color(0xFFECEFF0).value.toLong(),
                versionChangedBackground = Color(0xFFB4B4B4).value.toLong(),
                versionChangedText = Color(0xFF637E99).value.toLong(),
                emailSkip = Color(0xFFB4B4B4).value.toLong(),
                emailBackground = Color(0xFFEDF1F6).value.toLong(),
            ),
            null,
            true
        )
    }
}
