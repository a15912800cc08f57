/*
 * Turns a per-message function into one taking an index, applying it to items[index].
 */
package com.jalvibex.library.feedback

internal class IndexedItemLambda(
    private val function: (FeedbackMessageImpl) -> Any?,
    private val items: List<FeedbackMessageImpl>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return function(items[index])
    }
}
