package com.jalvibex.library.feedback

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The content of [FeedbackActivity]: the chat screen; back finishes the activity and a failed send
 * shows its reason in a toast.
 */
internal class FeedbackScreen(private val activity: FeedbackActivity) {
    @Composable
    fun renderContent() {
        MaterialTheme {
            FeedbackContent(
                onBackClick = { activity.finish() },
                onSendFailed = { Toast.makeText(activity, it, Toast.LENGTH_SHORT).show() },
            )
        }
    }
}

/**
 * The bar above the chat: a back arrow, and a delimiter line under it while the thread is shown.
 */
@Composable
internal fun FeedbackHeader(colors: FeedbackColors, showDelimiter: Boolean, onBackClick: () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = colors.headerIcon)
            }
        }
        if (showDelimiter) {
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(colors.bottomDelimiter))
        }
    }
}

/**
 * Title of the link dialog (Kotlin form of the compiled LinkDialogTitle.java).
 */
@Composable
internal fun LinkDialogTitle(editing: Boolean) {
    Text(if (editing) "Edit link" else "Insert link")
}

/**
 * Confirm button of the link dialog, labelled OK.
 */
@Composable
internal fun SubmitButtonContent(onClick: () -> Unit) {
    TextButton(onClick = onClick, content = OkButtonLabel)
}

/**
 * The two fields of the link dialog: the link's text and its URL.
 */
@Composable
internal fun FeedbackFormContent(
    textValue: String,
    onTextChanged: (String) -> Unit,
    urlValue: String,
    onUrlChanged: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        OutlinedTextField(value = textValue, onValueChange = onTextChanged, label = { Text("Text") }, singleLine = true)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = urlValue, onValueChange = onUrlChanged, label = { Text("URL") }, singleLine = true)
    }
}
