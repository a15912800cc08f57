/*
 * A feedback message editor built on one RichTextState: FeedbackEditor creates and remembers the
 * state, and EditorToolbar reads it to mark active styles and changes it when a button is pressed.
 * Sending turns the state into Markdown, passes it to the controller and then clears the state.
 * Links are edited through LinkDialog, which keeps its own copies of the text and URL and hands
 * them back through onConfirm. The toolbar then swaps any link under the cursor for the new one.
 * ToolbarButton gives every icon the same fixed square size and round shape.
 */
package com.jalvibex.library.feedback

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.FormatListBulleted
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.FormatBold
import androidx.compose.material.icons.rounded.FormatItalic
import androidx.compose.material.icons.rounded.FormatListNumbered
import androidx.compose.material.icons.rounded.FormatStrikethrough
import androidx.compose.material.icons.rounded.FormatUnderlined
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.LinkOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.mohamedrejeb.richeditor.model.RichTextState
import com.mohamedrejeb.richeditor.model.rememberRichTextState
import com.mohamedrejeb.richeditor.ui.material3.RichTextEditor
import com.mohamedrejeb.richeditor.ui.material3.RichTextEditorDefaults

/**
 * This is a bordered, semi-transparent message editor limited to five visible lines. Its
 * formatting toolbar appears when the editor gains focus, or stays shown from the start when
 * `toolbarAlwaysShown` is true.
 */
@Composable
fun FeedbackEditor(
    modifier: Modifier = Modifier,
    colors: FeedbackColors,
    controller: FeedbackController?,
    toolbarAlwaysShown: Boolean = false
) {
    // One shape is used for the clip, the border and the editor itself, so all their corners
    // match.
    val boxShape = RoundedCornerShape(15.dp)
    // The state survives recomposition. The config assignments below run on every recomposition
    // but always set the same values.
    val richTextState = rememberRichTextState()
    richTextState.apply {
        config.listIndent = 15
        config.orderedListIndent = 15
        // Red and green are halved and blue is multiplied by 1.5, capped at 1. Alpha is kept. For
        // example, (0.2, 0.4, 0.8) becomes (0.1, 0.2, 1.0).
        config.linkColor =
            colors.linkColor.copy(red = 0.5f * colors.linkColor.red, green = 0.5f * colors.linkColor.green, blue = (1.5f * colors.linkColor.blue).coerceAtMost(1f))
    }
    // The container and indicators are transparent so the outer Column's translucent background
    // and border show through the editor.
    val richTextEditorColors = RichTextEditorDefaults.richTextEditorColors(
        textColor = colors.textColor,
        containerColor = Color.Transparent,
        cursorColor = colors.editHintColor,
        errorCursorColor = colors.linkColor,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent
    )
    // This value sets each button's square size and also the toolbar row's fixed height.
    val buttonSize = 32.dp
    // The toolbar is shown only while this is true. It starts from `toolbarAlwaysShown` and, when
    // `toolbarAlwaysShown` is false, follows the editor's focus from then on.
    var toolbarShown by remember {
        // The initial value is read only on first composition. If toolbarAlwaysShown later
        // changes, this state is not reset; it only stops or starts following focus.
        mutableStateOf(toolbarAlwaysShown)
    }
    Box(modifier = modifier.fillMaxWidth().background(Color.Transparent)) {
        // Padding comes before clip and border, so the 4dp margin sits outside the border. Clip
        // comes before background, so the 0.9-alpha fill follows the rounded corners.
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp).clip(boxShape).border(1.dp, colors.textColor.copy(alpha = 0.3f), boxShape)
                .background(
                    colors.backgroundColor.copy(alpha = 0.9f)
                )
        ) {
            Column(modifier = Modifier.fillMaxWidth().background(Color.Transparent)) {
                // maxLines = 5 caps the editor's height. The placeholder is drawn only while the
                // editor is empty.
                RichTextEditor(
                    state = richTextState,
                    modifier = Modifier.fillMaxWidth().clipToBounds().background(Color.Transparent).onFocusChanged {
                        // When toolbarAlwaysShown is set, the toolbar stays visible regardless of focus.
                        if (!toolbarAlwaysShown) toolbarShown = it.isFocused
                    },
                    placeholder = {
                        PlaceholderText(colors)
                    },
                    maxLines = 5,
                    shape = boxShape,
                    colors = richTextEditorColors
                )
            }
            // When focus leaves the editor the toolbar disappears, so a toolbar button that takes
            // focus can hide it unless toolbarAlwaysShown is set.
            if (toolbarShown) {
                Box(modifier = Modifier.background(Color.Transparent).padding(4.dp)) {
                    EditorToolbar(richTextState, buttonSize, controller, colors)
                }
            }
        }
    }
}

/**
 * Builds the toolbar as a horizontally scrolling row of formatting buttons, with the send button
 * pinned to the right. Each "selected" flag reads the current style at the cursor from the shared
 * state, so the buttons recompose as the selection moves. Style, list and code buttons call
 * toggles on the state directly. The link button only opens the dialog, and the dialog's callbacks
 * do the editing.
 */
@Composable
fun EditorToolbar(state: RichTextState, buttonSize: Dp, controller: FeedbackController?, colors: FeedbackColors) {
    var showLinkDialog by remember {
        mutableStateOf(false)
    }
    val context = LocalContext.current
    // The scroll position is remembered, so the button row keeps its offset across recompositions.
    val scrollState = remember { ScrollState(0) }
    Row(
        modifier = Modifier.requiredHeight(buttonSize).fillMaxWidth().background(Color.Transparent),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // The 0.9 weight here and the 0.1 Spacer split the width left after the fixed-size send
        // button. horizontalScroll lets buttons beyond that width be reached.
        Row(modifier = Modifier.weight(0.9f).horizontalScroll(scrollState).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            ToolbarButton(
                onClick = { state.toggleSpanStyle(SpanStyle(fontWeight = FontWeight.Bold)) },
                icon = Icons.Rounded.FormatBold,
                contentDescription = "Bold",
                tint = colors.textColor,
                size = buttonSize,
                selected = state.currentSpanStyle.fontWeight == FontWeight.Bold
            )
            ToolbarButton(
                onClick = { state.toggleSpanStyle(SpanStyle(fontStyle = FontStyle.Italic)) },
                icon = Icons.Rounded.FormatItalic,
                contentDescription = "Italic",
                tint = colors.textColor,
                size = buttonSize,
                selected = state.currentSpanStyle.fontStyle == FontStyle.Italic
            )
            // Underline and strike both compare the whole textDecoration for equality. When both
            // decorations are combined on the text, neither button shows as selected.
            ToolbarButton(
                onClick = { state.toggleSpanStyle(SpanStyle(textDecoration = TextDecoration.Underline)) },
                icon = Icons.Rounded.FormatUnderlined,
                contentDescription = "Underline",
                tint = colors.textColor,
                size = buttonSize,
                selected = state.currentSpanStyle.textDecoration == TextDecoration.Underline
            )
            ToolbarButton(
                onClick = { state.toggleSpanStyle(SpanStyle(textDecoration = TextDecoration.LineThrough)) },
                icon = Icons.Rounded.FormatStrikethrough,
                contentDescription = "Strike",
                tint = colors.textColor,
                size = buttonSize,
                selected = state.currentSpanStyle.textDecoration == TextDecoration.LineThrough
            )
            Spacer(modifier = Modifier.requiredWidth(8.dp))
            ToolbarButton(
                onClick = { state.toggleOrderedList() },
                icon = Icons.Rounded.FormatListNumbered,
                contentDescription = "Numbered list",
                tint = colors.textColor,
                size = buttonSize,
                selected = state.isOrderedList
            )
            ToolbarButton(
                onClick = { state.toggleUnorderedList() },
                icon = Icons.AutoMirrored.Rounded.FormatListBulleted,
                contentDescription = "Unordered list",
                tint = colors.textColor,
                size = buttonSize,
                selected = state.isUnorderedList
            )
            Spacer(modifier = Modifier.requiredWidth(8.dp))
            // The button is highlighted while the cursor is inside a link. Pressing it opens the
            // dialog in edit mode in that case.
            ToolbarButton(
                onClick = { showLinkDialog = true },
                icon = Icons.Rounded.Link,
                contentDescription = "Link",
                tint = colors.textColor,
                size = buttonSize,
                selected = state.isLink
            )
            // The remove button appears only while the cursor is inside a link.
            if (state.isLink) {
                ToolbarButton(
                    onClick = {
                        state.removeLink()
                    },
                    icon = Icons.Rounded.LinkOff,
                    contentDescription = "Remove link",
                    tint = colors.textColor,
                    size = buttonSize
                )
            }
            Spacer(modifier = Modifier.requiredWidth(8.dp))
            ToolbarButton(
                onClick = { state.toggleCodeSpan() },
                icon = Icons.Rounded.Code,
                contentDescription = "Code",
                tint = colors.textColor,
                size = buttonSize,
                selected = state.isCodeSpan
            )
        }
        Spacer(modifier = Modifier.weight(0.1f))
        // The button is enabled whenever text exists, but sending also needs non-empty Markdown
        // and a non-null controller. Without a controller a press does nothing and the text is
        // kept.
        ToolbarButton(
            onClick = {
                val markdown = state.toMarkdown()
                if (markdown.isNotEmpty() && controller != null) {
                    controller.send(markdown)
                    // The state is cleared only after a send, so failed conditions never discard
                    // the draft.
                    state.clear()
                }
            },
            icon = Icons.AutoMirrored.Rounded.Send,
            contentDescription = context.getString(R.string.jalvibex_send),
            tint = colors.textColor,
            size = buttonSize,
            enabled = state.annotatedString.isNotEmpty()
        )
    }
    // isEditMode is read during composition, so the title reflects whether the cursor was inside a
    // link when the dialog was drawn.
    if (showLinkDialog) {
        val isEditMode = state.isLink
        LinkDialog(
            colors = colors,
            isEdit = isEditMode,
            onDismiss = { showLinkDialog = false },
            onConfirm = { linkText, linkUrl ->
                if (linkText.isNotBlank() && linkUrl.isNotBlank()) {
                    // An existing link is removed first so the new link replaces it instead of
                    // being added beside it.
                    if (state.isLink) {
                        state.removeLink()
                    }
                    state.addLink(linkText, linkUrl)
                }
                showLinkDialog = false
            },
            onDelete = if (state.isLink) {
                {
                    state.removeLink()
                    showLinkDialog = false
                }
            } else null,
            initialText = state.selectedLinkText ?: "",
            initialUrl = state.selectedLinkUrl ?: ""
        )
    }
}

/**
 * Wraps IconButton at a fixed square size and passes the shape, the selected/bordered flags, the
 * tint and the icon to IconBadgeContent, whose returned composable it invokes.
 */
@Composable
fun ToolbarButton(
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String, tint: Color,
    size: Dp,
    enabled: Boolean = true,
    bordered: Boolean = false,
    selected: Boolean = false
) {
    // 50 is a percentage of the corner size, so on a square button the shape is a circle.
    val shape = RoundedCornerShape(50)
    IconButton(
        onClick = onClick,
        modifier = Modifier.padding(0.dp).requiredSize(size, size).background(Color.Transparent, shape),
        enabled = enabled,
    ) {
        IconBadgeContent(shape, selected, tint, bordered, icon, contentDescription)()
    }
}

@Composable
fun LinkDialog(
    colors: FeedbackColors,
    isEdit: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (text: String, url: String) -> Unit,
    onDelete: (() -> Unit)? = null,
    initialText: String = "",
    initialUrl: String = ""
) {
    // These states are remembered without a key, so initialText and initialUrl are read only on
    // first composition. The dialog leaves composition when it closes, so each opening starts
    // again from the current selection.
    var text by remember { mutableStateOf(initialText) }
    var url by remember { mutableStateOf(initialUrl) }
    // Confirm passes the current field values to onConfirm. Dismissing the dialog, from outside or
    // through the dismiss row, only calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            LinkDialogTitle(isEdit)
        },
        text = {
            FeedbackFormContent(
                textValue = text,
                onTextChanged = { text = it },
                urlValue = url,
                onUrlChanged = { url = it }
            )
        },
        confirmButton = {
            SubmitButtonContent { onConfirm(text, url) }
        },
        dismissButton = {
            ActionButtonsRow(onDelete, isEdit, onDismiss)()
        },
        containerColor = colors.backgroundColor,
        textContentColor = colors.textColor
    )
}
