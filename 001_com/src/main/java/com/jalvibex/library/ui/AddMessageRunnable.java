/*
 * Main-thread step that appends a locally created message to the adapter and scrolls the list
 * toward it.
 */
package com.jalvibex.library.ui;

import com.jalvibex.library.serverapi.data.feedback.InitialMessage;

class AddMessageRunnable implements Runnable {
    final ModelChangeListener listener;
    final InitialMessage message;

    AddMessageRunnable(ModelChangeListener listener, InitialMessage message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    public void run()
    {
        listener.fragment.mMessagesAdapter.addInitialMessage(message);
        // The new message is the last row, at count - 1.
        listener.fragment.mListView.smoothScrollToPosition(listener.fragment.mMessagesAdapter.getCount() - 1);
    }
}
