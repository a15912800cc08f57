package com.jalvibex.library.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
  * Provides a Composable preview of the feedback editor with a fixed color set
  * and its trailing flag enabled.
 */
object DarkPreviewContent {
    /**
     * This uses the same colors and white background as LightPreviewContent. The only difference
     * is the trailing true passed as the fourth argument.
     */
    val instance : @Composable () -> Unit = {
        FeedbackEditor(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White),
            colors = FeedbackColors(
                primary = Color(0xFFEDF1F6),
                onPrimary = Color(0xFF637E99),
                surface = Color(0xFF637E99),
                onSurface = Color(0xFF5F91E3),
                headerSurface = Color(0xFFEBB2C9),
                onHeaderSurface = Color(0xFFFFFFFF),
                inputSurface = Color(0xFF000000),
                onInputSurface = Color(0xFFB4B4B4),
                inputBorder = Color(0xFF637E99),
                notificationText = Color(0xFFB4B4B4),
                notificationBackground = Color(0xFFECEFF0),
                pathLabel = Color(0xFFB4B4B4),
                border = Color(0xFF637E99),
                inputHint = Color(0xFFB4B4B4),
                error = Color(0xFFEDF1F6),
            ),
            null,
            true
        )
    }
}
