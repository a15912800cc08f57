/*
 * Main-thread step that swaps a locally created message for its server copy in the adapter.
 */
package com.jalvibex.library.ui;

import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;

class UpdateMessageRunnable implements Runnable
{
    final ModelChangeListener listener;
    final InitialMessage oldMessage;
    final ReceivedMessage newMessage;

    UpdateMessageRunnable(ModelChangeListener listener, InitialMessage oldMessage, ReceivedMessage newMessage) {
        this.listener = listener;
        this.oldMessage = oldMessage;
        this.newMessage = newMessage;
    }

    @Override
    public void run()
    {
        // Read tracking resets first, because removing the local row and adding the received one
        // shifts row positions.
        listener.fragment.resetMarkMessagesAsReadState();
        listener.fragment.mMessagesAdapter.replaceInitialMessage(oldMessage, newMessage);
    }
}
