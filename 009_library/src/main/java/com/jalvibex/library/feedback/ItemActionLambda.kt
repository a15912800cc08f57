/*
 * Takes an index, reads items[index] and returns null; an index out of range throws.
 */
package com.jalvibex.library.feedback

import androidx.compose.foundation.lazy.LazyListScope

internal class ItemActionLambda(
    private val owner: LazyListScope,
    private val items: List<FeedbackMessageImpl>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
