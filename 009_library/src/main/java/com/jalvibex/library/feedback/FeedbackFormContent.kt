package com.jalvibex.library.feedback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A form component that displays input fields for a message subject and a main feedback message.
 *
 * @property subjectState A mutable state holding the feedback message subject.
 * @property messageState A mutable state holding the feedback message body.
 */
internal class FeedbackFormContent(
    private val subjectState: MutableState<String>,
    private val messageState: MutableState<String>
) {

    /**
     * Composable function rendering the form UI.
     * Contains two text fields: one for the subject and one for the message.
     */
    @Composable
    fun Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Reading through the delegate during composition subscribes this scope to
            // subjectState. Writes from updateSubject then recompose the field.
            val subject by subjectState

            // The remembered lambda is reused across recompositions. It captures the subjectState
            // seen on first composition.
            OutlinedTextField(
                value = subject,
                onValueChange = remember<(String) -> Unit> { { updateSubject(subjectState, it) } },
                label = { Text("Text") },
                singleLine = true
            )
            Spacer(Modifier.height(8.dp))

            val message by messageState
            // The body field is single-line like the subject, so it does not grow into several
            // lines.
            OutlinedTextField(
                value = message,
                onValueChange = remember<(String) -> Unit> { { updateMessage(messageState, it) } },
                label = { Text("URL") },
                singleLine = true
            )
        }
    }

    /**
     * Internal utility functions to update the state
     */
    companion object {
        /**
         * These helpers only assign the value. Any composable reading the same state sees the
         * change on its next recomposition.
         */
        private fun updateSubject(subjectState: MutableState<String>, newValue: String) {
            subjectState.value = newValue
        }

        private fun updateMessage(messageState: MutableState<String>, newValue: String) {
            messageState.value = newValue
        }
    }
}
