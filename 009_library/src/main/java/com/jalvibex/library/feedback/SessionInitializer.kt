/*
 * Installs a dialog-state object on the session whose show and dismiss set the showFlow flag, with
 * dismiss also clearing the new-in-app-message state.
 */
package com.jalvibex.library.feedback

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/**
 * Initializes the session state when the component is created.
 */
@Composable
internal fun SessionInitializer(
    session: FeedbackController,
    showFlow: MutableState<Boolean>,
    onDismiss: (Boolean) -> Unit,
) {
    // The Unit key runs this once when the component enters composition, not again on
    // recomposition.
    LaunchedEffect(Unit) {
        session.dialogState = object : FeedbackDialogState {
            override fun show(callback: FeedbackDialogCallback?) {
                showFlow.value = true
            }

            override fun dismiss(callback: FeedbackDialogCallback?) {
                showFlow.value = false
                session.rootServices.state().setHasNewInAppMessage(false)
            }
        }
    }
}
