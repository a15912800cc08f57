package com.jalvibex.library.feedback

import com.jalvibex.library.contracts.common.Predicate
import com.jalvibex.library.contracts.common.Predicate2
import com.jalvibex.library.contracts.feedback.FeedbackMessageType
import com.jalvibex.library.shared.util.NumberUtils
import com.jalvibex.library.ObjectUtils

import java.util.Collections
import java.util.Comparator

/**
 * Utility object providing comparators and predicates for ordering
 * and filtering feedback messages and message item records.
 *
 * Contains functions for:
 * - Equality checks by ID
 * - Time-based comparisons (received/sent)
 * - Filtering server-origin feedback
 * - Message list sorting
 */
internal object FeedbackComparators {
    /**
     * Checks whether two [FeedbackMessageImpl] instances share the same ID.
     */
    val sameFeedbackId = Predicate2 { first: FeedbackMessageImpl, second: FeedbackMessageImpl ->
        ObjectUtils.objectsEqual(first.id, second.id)
    }

    /**
     * Comparator for sorting feedback messages by the time they were received.
     * If timestamps are null, they default to 0.
     */
    val compareByTimeReceived: Comparator<FeedbackMessageImpl> = Comparator { first, second ->
        NumberUtils.compare(first.timeReceived ?: 0L, second.timeReceived ?: 0L)
    }

    /**
     * Comparator for sorting feedback messages by the time they were sent.
     * If timestamps are null, they default to 0.
     */
    val compareByTimeSent: Comparator<FeedbackMessageImpl> = Comparator { first, second ->
        NumberUtils.compare(first.timeSent ?: 0L, second.timeSent ?: 0L)
    }

    /**
     * Predicate to identify whether a [FeedbackMessageImpl] was sent from the server.
     */
    val isServerFeedback = Predicate { message: FeedbackMessageImpl -> message.type == FeedbackMessageType.Server }

    /**
     * Comparator lambda for comparing [ServerFeedbackMessage] objects by time.
     * Uses `received_on` if it is non-zero, otherwise falls back to `created_on`.
     */
    val compareMessageTimes = { first: ServerFeedbackMessage, second: ServerFeedbackMessage ->
        val firstTime = if (first.received_on != 0L) first.received_on else first.created_on
        val secondTime = if (second.received_on != 0L) second.received_on else second.created_on
        NumberUtils.compare(firstTime, secondTime)
    }

    /**
     * Reverses a list of [ServerFeedbackMessage] instances, then sorts it by time in ascending order.
     */
    fun sortMessages(messages: ArrayList<ServerFeedbackMessage>) {
        // Collections.sort is stable, so reversing first flips the relative order of messages with
        // equal times. For example, A and B both at time 5, given as [A, B], come out as [B, A].
        Collections.reverse(messages)
        // Sorting is ascending by received_on, or by created_on when received_on is 0. So a
        // message created at 150 and never received sorts before one received at 200.
        Collections.sort(messages) { first: ServerFeedbackMessage, second: ServerFeedbackMessage ->
            compareMessageTimes(first, second)
        }
    }
}
