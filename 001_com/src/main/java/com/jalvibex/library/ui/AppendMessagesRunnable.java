/*
 * Main-thread step that appends newly received messages to the adapter and keeps the list at the
 * bottom when it was already there.
 */
package com.jalvibex.library.ui;

import java.util.ArrayList;

class AppendMessagesRunnable implements Runnable
{
    final ModelChangeListener listener;
    final ArrayList messages;

    AppendMessagesRunnable(ModelChangeListener listener, ArrayList messages) {
        this.listener = listener;
        this.messages = messages;
    }

    @Override
    public void run()
    {
        listener.fragment.resetMarkMessagesAsReadState();

        // Both flags are read before the insert, and an empty batch never scrolls.
        boolean wasAtEnd = listener.fragment.mListView.getLastVisiblePosition() == listener.fragment.mMessagesAdapter.getCount() - 1 && messages.size() > 0;
        boolean hadItems = listener.fragment.mMessagesAdapter.getCount() > 1;
        listener.fragment.mMessagesAdapter.addReceivedMessages(messages, false);
        if (wasAtEnd) {
            int position = listener.fragment.mMessagesAdapter.getCount() - 1;

            // Smooth scroll when earlier messages existed, otherwise jump. For example, with only
            // the service row, count 1 grows to 4 and row 3 is selected.
            if (hadItems) {
                listener.fragment.mListView.smoothScrollToPosition(position);
            } else {
                listener.fragment.mListView.setSelection(position);
            }
        }
    }
}
