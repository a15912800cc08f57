package com.jalvibex.library.feedback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A scope composable for the 'Cancel' button content that displays a text label.
 */
internal object CancelButtonContent {
    /**
     * Provides the composable implementation for the cancellation action.
     */
    val instance: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
}
