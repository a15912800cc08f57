package com.jalvibex.library.feedback

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A helper composable that displays an example email placeholder content.
 *
 * @property colors The color scheme provider for [FeedbackColors].
 * @property context Android context used to retrieve string resources.
 */
class EmailExampleContent(private val context: Context, private val colors: FeedbackColors) {
    /**
     * Renders a [Text] composable showing the example email string.
     */
    @Composable
    operator fun invoke() {
        // The string is read from the context given at construction. It is drawn in
        // colors.inputHint so it reads as placeholder text.
        val example = context.getString(R.string.jalvibex_report_email_example)
        Text(
            text = example,
            color = colors.inputHint
        )
    }
}
