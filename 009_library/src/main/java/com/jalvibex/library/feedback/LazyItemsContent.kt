/*
 * Renders one lazy-list row: it looks up items[index] and draws its message bubble with the shared
 * colors, the controller and defaultDateTimeFormatter.
 */
package com.jalvibex.library.feedback

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LazyItemsContent(
    private val items: List<FeedbackMessageImpl>,
    private val colors: FeedbackColors,
    private val viewModel: FeedbackController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        MessageComposables.messageBubble(item, colors, viewModel, defaultDateTimeFormatter)
    }
}
