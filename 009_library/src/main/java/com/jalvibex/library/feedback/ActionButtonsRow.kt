package com.jalvibex.library.feedback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment

/**
 * UI component that renders the bottom action row with optional secondary and primary buttons.
 *
 * @param secondaryAction Optional lambda for the secondary button action.
 * @param showSecondary Whether to show the secondary action button.
 * @param primaryAction Lambda invoked when the primary button is clicked.
 */
internal class ActionButtonsRow(
    private val secondaryAction: (() -> Unit)?,
    private val showSecondary: Boolean,
    private val primaryAction: () -> Unit
) {
    /**
     * Renders the composable layout for the action buttons row.
     */
    @Composable
    operator fun invoke() {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The secondary button needs both a non-null action and the flag. A null action hides
            // it even when showSecondary is true.
            if (secondaryAction != null && showSecondary) {
                TextButton(content = RemoveButtonContent.instance, onClick = secondaryAction)
            }
            // The primary button is always rendered, and rendered last, so it follows the
            // secondary button in the row.
            TextButton(content = CancelButtonContent.instance, onClick = primaryAction)
        }
    }
}
