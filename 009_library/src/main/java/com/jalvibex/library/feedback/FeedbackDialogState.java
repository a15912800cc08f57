/*
 * Pairs a FeedbackController with a Boolean MutableState. Both references are final and set once
 * in the constructor, so changing either needs a new instance.
 */
package com.jalvibex.library.feedback;

import androidx.compose.runtime.MutableState;

public final class FeedbackDialogState {

    public FeedbackDialogState(FeedbackController controller,
                               MutableState<Boolean> visibleState) {
        super();
        this.controller = controller;
        this.visibleState = visibleState;
    }

    public final FeedbackController controller;

    public final MutableState<Boolean> visibleState;
}
