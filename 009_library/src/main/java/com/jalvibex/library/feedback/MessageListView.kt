/*
 * Draws the feedback conversation as a full-screen lazy column of messages keyed by id, with
 * FeedbackEditor overlaid at the bottom. The 170dp bottom padding lets the last messages scroll
 * clear of the editor. Scrolling to the last item and sending pending messages are handled by
 * separate effects, which receive the message list and the list or controller state.
 */
package com.jalvibex.library.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.remember
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun MessageList(
    colors: FeedbackColors,
    controller: FeedbackController,
    messages: List<FeedbackMessageImpl>,
) {
    val listState = rememberLazyListState()

    ScrollToLastItemEffect(messages, listState)

    // derivedStateOf recomposes readers only when the boolean flips, not on every change of scroll
    // offset.
    val isAtTop by remember {
        derivedStateOf {
            isListAtTop(listState)
        }
    }

    // Passed as updated State so the effect can read the latest at-top value without being
    // restarted.
    SendPendingEffect(messages, controller, rememberUpdatedState(isAtTop))

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(bottom = 170.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            populateMessages(messages, colors, controller, this)
        }

        FeedbackEditor(
            modifier = Modifier.align(Alignment.BottomCenter),
            colors = colors,
            controller = controller
        )
    }
}

@Suppress("NOTHING_TO_INLINE")
private inline fun isListAtTop(state: LazyListState): Boolean {
    return state.firstVisibleItemIndex == 0 &&
            state.firstVisibleItemScrollOffset == 0
}

private fun populateMessages(
    messages: List<FeedbackMessageImpl>,
    colors: FeedbackColors,
    controller: FeedbackController,
    scope: LazyListScope,
) {
    // Keys keep each item's identity when messages are inserted, so ids must be unique in the
    // list. Each item builds a content lambda from the whole list and calls it with the item scope
    // and index.
    scope.items(
        count = messages.size,
        key = { index -> messages[index].id }
    ) { index ->
        LazyItemsContent(messages, colors, controller)(this, index)
    }
}
