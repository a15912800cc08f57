/*
 * Passes FeedbackModel callbacks to the chat list. Each callback wraps its arguments in a small
 * runnable and hands it to ThreadUtils.runOnMainThread. The runnable then changes
 * ContentFragment's adapter and list, which Android views allow only on the main thread.
 */
package com.jalvibex.library.ui;

import com.jalvibex.library.FeedbackModel;
import com.jalvibex.library.ThreadUtils;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;

import java.util.ArrayList;

class ModelChangeListener implements FeedbackModel.Listener
{
    /**
     * The runnables reach the list and adapter through this fragment reference.
     */
    final FeedbackActivity.ContentFragment fragment;

    ModelChangeListener(FeedbackActivity.ContentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onInitialMessageAdded(InitialMessage message)
    {
        ThreadUtils.runOnMainThread(new AddMessageRunnable(this, message));
    }

    @Override
    public void onMessagesReceived(ArrayList messages)
    {
        // The same ArrayList reference is passed on to the runnable.
        ThreadUtils.runOnMainThread(new AppendMessagesRunnable(this, messages));
    }

    @Override
    public void onInitialMessageReplaced(InitialMessage oldMessage, ReceivedMessage newMessage)
    {
        ThreadUtils.runOnMainThread(new UpdateMessageRunnable(this, oldMessage, newMessage));
    }

    @Override
    public void onPreviousMessagesReceived(ArrayList messages)
    {
        ThreadUtils.runOnMainThread(new PrependMessagesRunnable(this, messages));
    }

    @Override
    public void onModelChanged()
    {
        ThreadUtils.runOnMainThread(new NotifyChangedRunnable(this));
    }
}
