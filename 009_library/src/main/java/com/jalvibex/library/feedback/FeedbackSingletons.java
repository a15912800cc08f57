package com.jalvibex.library.feedback;

/*
 * Holds the currently active FeedbackDatabase and FeedbackController singletons.
 */
public abstract class FeedbackSingletons {

    /**
     * Currently active FeedbackController.
     */
    public volatile static FeedbackController activeController;

    /**
     * Currently active FeedbackDatabase.
     */
    public volatile static FeedbackDatabase activeDatabase;
}
