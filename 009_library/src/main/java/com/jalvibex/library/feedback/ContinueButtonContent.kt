package com.jalvibex.library.feedback

import android.content.Context

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A helper composable that renders the label of the 'Continue' button.
 *
 * It retrieves the localized text from Android string resources using the provided [context].
 *
 * @property context The Android [Context] used to access string resources.
 */
class ContinueButtonContent(private val context: Context) {
    /**
     * Renders the localized 'Continue' button text inside a [Button] composable.
     */
    @Composable
    fun RowScope.invoke() {
        // Declared as a RowScope extension, so it can only be called within a row scope such as a
        // button's content.
        Text(context.getString(R.string.jalvibex_continue))
    }
}
