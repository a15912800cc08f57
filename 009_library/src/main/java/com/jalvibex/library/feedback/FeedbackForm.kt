/*
 * Shows a one-screen prompt that asks the user for an email address before continuing into
 * feedback. The typed text lives in remembered state, and a validity flag is recomputed from it
 * against a simple pattern on each change. Both buttons record "email_requested" in the shared
 * feedback preferences, and only Continue also saves the address. Each button then hands control
 * back through its own callback.
 */
package com.jalvibex.library.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.regex.Pattern

/**
 * Email request screen.
 */
@Composable
fun EmailRequestScreen(
    modifier: Modifier = Modifier,
    colors: FeedbackColors,
    onContinue: () -> Unit,
    onSkip: () -> Unit
) {
    val context = LocalContext.current
    var email by remember { mutableStateOf("") }
    val isValid = remember(email) {
        emailPattern.matcher(email).matches()
    }

    // Fills the screen with the configured background. The top spacer plus the 32 dp vertical
    // padding push the labels down from the top edge.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(colors.emailBackground)
            .padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(32.dp))

        Text(
            text = context.getString(R.string.jalvibex_request_email_label_1),
            color = colors.titleText,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )

        Spacer(Modifier.height(8.dp))

        Text(
            text = context.getString(R.string.jalvibex_request_email_label_2),
            color = colors.titleText,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )

        Spacer(Modifier.height(24.dp))

        // Single-line input that uses the same colours in focused and unfocused states, so the
        // field looks the same whether or not it has focus.
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier
                .fillMaxWidth(),
            placeholder = {
                Row {
                    Icon(
                        painter = painterResource(id = R.drawable.jalvibex_ic_mail),
                        contentDescription = null,
                        tint = Color.Unspecified
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = context.getString(R.string.jalvibex_request_email_label_3))
                }
            },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = colors.inputText,
                unfocusedTextColor = colors.inputText,
                cursorColor = colors.inputText,
                focusedBorderColor = colors.bottomDelimiter,
                unfocusedBorderColor = colors.bottomDelimiter,
                focusedPlaceholderColor = colors.inputHint,
                unfocusedPlaceholderColor = colors.inputHint
            ),
        )

        Spacer(Modifier.height(24.dp))

        // Disabled until the text matches the pattern, so Continue cannot be pressed with an empty
        // or malformed address.
        Button(
            onClick = {
                if (isValid) {
                    // The address is trimmed before storing. The pattern's dot also matches
                    // spaces, so an entry with leading or trailing spaces can pass the check; the
                    // trim removes those spaces here.
                    FeedbackSettings.getInstance().preferences.put("email", email.trim())
                }
                FeedbackSettings.getInstance().preferences.put("email_requested", true)
                onContinue()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = isValid
        ) {
            Text(context.getString(R.string.jalvibex_continue))
            Spacer(modifier = Modifier.width(8.dp))
            Text("⏎", style = FeedbackConstants.arrowIconStyle)
        }

        Spacer(Modifier.height(12.dp))

        // Skip writes the same "email_requested" flag as Continue but never stores an address, and
        // it stays enabled regardless of input.
        Button(
            onClick = {
                FeedbackSettings.getInstance().preferences.put("email_requested", true)
                onSkip()
            },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.emailBackground,
                contentColor = colors.emailSkipText
            )
        ) {
            Text(context.getString(R.string.jalvibex_skip))
        }
    }
}

/**
 * Loose shape check requiring at least one character, an at sign, at least one character, a dot,
 * and at least one more character.
 */
val emailPattern: Pattern = Pattern.compile(".+@.+\\..+")
