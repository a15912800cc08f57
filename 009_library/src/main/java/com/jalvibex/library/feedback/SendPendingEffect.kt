package com.jalvibex.library.feedback

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State

/**
 * Notifies the session once the dialog is visible and has messages.
 */
@Composable
internal fun SendPendingEffect(items: List<Any>, controller: FeedbackController?, visible: State<Boolean>) {
    // Keyed only on visibility, so items that arrive while the dialog is already visible trigger
    // no further notification.
    LaunchedEffect(visible.value) {
        if (visible.value && items.isNotEmpty()) {
            controller?.onMessagesShown()
        }
    }
}
