/*
 * Builds the feedback chat screen: it resolves colors, obtains the shared controller, and shows
 * either an e-mail request or the message list under a header. The database and controller are
 * kept in FeedbackSingletons and created only when absent, so later screens reuse them.
 * SessionInitializer runs with the controller, the message-list state and the failure callback.
 * ResetDisposable receives the controller for when the screen leaves composition. Back first
 * dismisses the e-mail prompt and only then calls onBackClick.
 */
package com.jalvibex.library.feedback

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.jalvibex.library.shared.util.StringUtils
import com.jalvibex.library.ui.LayoutBuilder

@Composable
internal fun FeedbackContent(
    onBackClick: () -> Unit,
    onSendFailed: (String) -> Unit,
) {
    val context = LocalContext.current
    // Colors are resolved once per context, each from a style key with a fallback from the style
    // resolver or a literal. The title key serves both the header text and the header icon.
    val colors =
        remember(context) {
            val styleResolver = LayoutBuilder.get(context).getStyleResolver()
            FeedbackColors(
                background = ColorResolver.resolveColor(
                    "Feedback::BackgroundColor",
                    styleResolver.activityBackgroundColorWithFallback
                ),
                headerText = ColorResolver.resolveColor(
                    "Feedback::TitleTextColor",
                    styleResolver.actionBarTextColorWithFallback
                ),
                headerIcon = ColorResolver.resolveColor(
                    "Feedback::TitleTextColor",
                    styleResolver.actionBarTextColorWithFallback
                ),
                incomingBubble = ColorResolver.resolveColor(
                    "Feedback::IncomingBubbleColor",
                    -0xa06f1d
                ),
                outgoingBubble = ColorResolver.resolveColor(
                    "Feedback::OutgoingBubbleColor",
                    -0xebb2c9
                ),
                incomingText = ColorResolver.resolveColor("Feedback::IncomingTextColor", -0x1),
                outgoingText = ColorResolver.resolveColor("Feedback::OutgoingTextColor", -0x1),
                dateText = ColorResolver.resolveColor(
                    "Feedback::DateTextColor",
                    styleResolver.feedbackDateTextColorWithFallback
                ),
                inputText = ColorResolver.resolveColor(
                    "Feedback::InputTextColor",
                    styleResolver.activityTextColorWithFallback
                ),
                inputHint = ColorResolver.resolveColor(
                    "Feedback::InputTextHintColor", styleResolver.activityHintTextColorWithFallback
                ),
                bottomDelimiterBackground = ColorResolver.resolveColor(
                    "Feedback::BottomDelimiterColor",
                    styleResolver.feedbackDelimiterBackgroundColorWithFallback
                ),
                versionChangedBackground = ColorResolver.resolveColor(
                    "Feedback::VersionChangedBackgroundColor",
                    styleResolver.activityHintTextColorWithFallback
                ),
                versionChangedText = ColorResolver.resolveColor(
                    "Feedback::VersionChangedTextColor",
                    styleResolver.feedbackVersionInfoTextColorWithFallback
                ),
                emailSkip = ColorResolver.resolveColor(
                    "Feedback::EmailSkipTextColor",
                    styleResolver.buttonSecondaryTextColorWithFallback
                ),
                emailBackground = ColorResolver.resolveColor(
                    "Feedback::EmailBackgroundColor",
                    styleResolver.activityBackgroundColorWithFallback
                )
            )
        }
    // The database is filled in first because the controller is built over it.
    val viewModel = remember {
        if (FeedbackSingletons.activeDatabase == null)
            FeedbackSingletons.activeDatabase = FeedbackDatabase()
        if (FeedbackSingletons.activeController == null)
            FeedbackSingletons.activeController = FeedbackController(FeedbackSingletons.activeDatabase!!)
        FeedbackSingletons.activeController!!
    }
    // The state is seeded once from viewModel.messages; later changes reach the list only through
    // writes to this state, which is passed to SessionInitializer.
    val items = remember { mutableStateOf(viewModel.messages) }
    // Both settings are read on every recomposition but only decide isEmailRequested at first
    // composition.
    val email = FeedbackSettings.getInstance().settings.getString("last_email", null)
    val isRequestSkipped = FeedbackSettings.getInstance().settings.getBoolean("email_requested", false)
    val isEmailRequested = remember {
        // Example: with no stored last_email and email_requested false, this is true and the
        // prompt shows. Any stored e-mail, or a skipped request, gives false.
        mutableStateOf(StringUtils.isNullOrEmpty(email) && !isRequestSkipped)
    }
    // Back while the prompt shows only hides it; the next back reaches onBackClick.
    val onBackClickWrap = {
        if (isEmailRequested.value) {
            isEmailRequested.value = false
        } else {
            onBackClick()
        }
    }

    // Keyed on the remembered viewModel, so it runs once while FeedbackContent stays in
    // composition.
    LaunchedEffect(viewModel) {
        SessionInitializer(viewModel, items, onSendFailed)
    }

    // The block must end in a DisposableEffectResult, so ResetDisposable's result is what runs
    // when FeedbackContent leaves composition.
    DisposableEffect(Unit) {
        ResetDisposable(viewModel)
    }

    // Pads for the system bars and the on-screen keyboard, since the activity draws edge to edge.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing.union(WindowInsets.ime))
            .background(colors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // header
        FeedbackHeader(colors, !isEmailRequested.value, onBackClickWrap)

        // contents
        if (isEmailRequested.value) {
            // show email request popup
            EmailRequestScreen(
                colors = colors,
                onSkip = { isEmailRequested.value = false },
                onContinue = { isEmailRequested.value = false },
            )
        } else {
            // This runs only once the prompt is gone. isEmailRequested is only ever set to false,
            // so onListShown runs once per screen instance, and StartViewModelEffect's result is
            // disposed along with the list.
            DisposableEffect(Unit) {
                viewModel.onListShown()
                StartViewModelEffect(viewModel)
            }
            // Reading items.value here means that a new list written to items recomposes
            // MessageList.
            MessageList(
                colors,
                viewModel,
                items.value
            )
        }
    }
}
