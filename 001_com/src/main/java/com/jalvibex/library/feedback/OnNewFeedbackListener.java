package com.jalvibex.library.feedback;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.List;

/**
 * The app's listener for the feedback chat, as Jalvibex.setOnNewFeedbackListener takes it: new replies
 * arrived, and a message of the user was sent.
 */
@Keep
public interface OnNewFeedbackListener {
    void onNewMessagesReceived(@NonNull List<String> newMessages);

    void onNewMessageSent(@NonNull String message);
}
