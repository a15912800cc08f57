package com.jalvibex.library.feedback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A scope composable for the 'Remove' button that displays a text label.
 */
object RemoveButtonContent {
    /**
     * Provides the composable implementation for the removal action.
     */
    val instance: @Composable RowScope.() -> Unit = {
        Text("Remove")
    }
}
