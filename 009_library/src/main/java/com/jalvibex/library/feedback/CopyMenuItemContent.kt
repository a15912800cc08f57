/*
 * Renders a dropdown menu item that copies the contents of a rich text editor to the system
 * clipboard as both plain text and HTML. The composable only draws the item. Its click handler
 * passes the four constructor values to a private companion helper, which writes the clip, closes
 * the menu by setting the shared boolean state to false, and then shows a short toast.
 */
package com.jalvibex.library.feedback

import android.content.ClipData
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.res.painterResource
import com.mohamedrejeb.richeditor.model.RichTextState
import kotlinx.coroutines.runBlocking

/**
 * Composable for rendering the Copy menu item content.
 */
class CopyMenuItemContent(
    private val richTextState: RichTextState,
    private val clipboard: Clipboard,
    private val context: Context,
    private val state: MutableState<Boolean>
) {
    /**
     * Declared as a ColumnScope extension, so it can only be called inside a column-scoped content
     * block such as a dropdown menu's content lambda.
     */
    @Composable
    fun ColumnScope.renderContent() {
        DropdownMenuItem(
            text = { Text("⏎", style = FeedbackConstants.arrowIconStyle) },
            onClick = {
                runCopyBlocking(richTextState, clipboard, context, state)
            },
            leadingIcon = {
                Icon(
                    painter = painterResource(id = R.drawable.jalvibex_ic_copy),
                    contentDescription = null,
                    tint = Color.Unspecified
                )
            }
        )
    }

    companion object {
        /**
         * Blocks the calling thread until the suspending clipboard write returns. When invoked
         * from onClick, that is the UI thread. The menu is closed and the toast shown only after
         * the write.
         */
        private fun runCopyBlocking(
            richTextState: RichTextState,
            clipboard: Clipboard,
            context: Context,
            state: MutableState<Boolean>
        ) {
            // Compose API is suspending; callbacks are not suspending.
            runBlocking {
                // The clip label is empty. Supplying the plain-text form alongside the HTML lets
                // paste targets that cannot take HTML still receive the text.
                val clipData = ClipData.newHtmlText(
                    "",
                    richTextState.toText(),
                    richTextState.toHtml()
                )
                clipboard.setClipEntry(ClipEntry(clipData))

                // Manually close the dropdown menu.
                state.value = false

                Toast.makeText(
                    context,
                    "Text copied to clipboard",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
}
