/*
 * Shows the localized placeholder string from resources in the input text colour at half opacity,
 * as a dimmed hint.
 */
package com.jalvibex.library.feedback

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

@Composable
internal fun PlaceholderText(theme: FeedbackColors) {
    val context = LocalContext.current
    Text(
        text = context.getString(R.string.jalvibex_message_placeholder),
        color = theme.inputText.copy(alpha = 0.5f)
    )
}
