/*
 * Main-thread step that inserts older messages at the front of the received list, after any
 * synthetic first entry, and resets read tracking because row positions shift.
 */
package com.jalvibex.library.ui;

import java.util.ArrayList;

class PrependMessagesRunnable implements Runnable
{
    final ModelChangeListener listener;
    final ArrayList messages;

    PrependMessagesRunnable(ModelChangeListener listener, ArrayList messages) {
        this.listener = listener;
        this.messages = messages;
    }

    @Override
    public void run()
    {
        listener.fragment.resetMarkMessagesAsReadState();
        listener.fragment.mMessagesAdapter.addReceivedMessages(messages, true);
    }
}
