/*
 * Row-scoped composable lambda that shows a fixed, untranslated "OK" button label.
 */
package com.jalvibex.library.feedback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val OkButtonLabel: @Composable RowScope.() -> Unit = {
    Text("OK")
}
