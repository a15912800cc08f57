package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The feedback chat's messages for the feedback screen: those kept by {@link FeedbackStore}
 * (received messages in an encrypted file, typed messages and read ids in the preferences).
 * The server API has no feedback calls, so a typed message stays an initial message and there
 * is no older page to load.
 */
public class FeedbackModel {
    public interface Listener {
        void onInitialMessageAdded(InitialMessage message);

        void onMessagesReceived(ArrayList messages);

        void onInitialMessageReplaced(InitialMessage oldMessage, ReceivedMessage newMessage);

        void onPreviousMessagesReceived(ArrayList messages);

        void onModelChanged();
    }

    private final FeedbackStore store = new FeedbackStore();
    private final FeedbackLoadState loadState = new FeedbackLoadState();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private int startCount;

    /** Loads the stored messages when the first screen starts the model. */
    public synchronized void start() {
        if (startCount++ == 0) {
            store.setStoragePath(JalvibexCore.getInstance().getCaptureStorage().feedbackMessagesPath());
            store.load();
        }
    }

    public synchronized void stop() {
        if (startCount > 0) {
            startCount--;
        }
    }

    public synchronized ArrayList<InitialMessage> getInitialMessages() {
        return new ArrayList<>(store.getInitialMessages());
    }

    public FeedbackLoadState getLoadState() {
        return loadState;
    }

    /** With notifyCurrent the listener gets the received messages stored so far at once. */
    public void addListener(Listener listener, boolean notifyCurrent) {
        listeners.add(listener);
        if (notifyCurrent) {
            ArrayList<ReceivedMessage> messages;
            synchronized (this) {
                messages = new ArrayList<>(store.getReceivedMessages());
            }
            listener.onMessagesReceived(messages);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void sendMessage(InitialMessage message) {
        synchronized (this) {
            store.addInitialMessage(message);
        }
        for (Listener listener : listeners) {
            listener.onInitialMessageAdded(message);
        }
    }

    /** Every stored message was handed over on addListener: nothing older is left. */
    public void loadMore() {
        loadState.exhausted = true;
        for (Listener listener : listeners) {
            listener.onModelChanged();
        }
    }

    public synchronized void markMessagesRead(List<ReceivedMessage> messages) {
        store.addReadMessageIds(messages);
        store.markRead(store.getReadIds());
    }
}
