package com.jalvibex.library.feedback

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/**
 * Scrolls to the last item when new messages arrive.
 */
@Composable
internal fun ScrollToLastItemEffect(items: List<Any>, listState: LazyListState) {
    // Restarts only when the list differs by equality, so passing an equal list does not scroll
    // again.
    LaunchedEffect(items) {
        if (items.isNotEmpty()) {
            listState.animateScrollToItem(items.size - 1)
        }
    }
}
