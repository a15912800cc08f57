package com.jalvibex.library;

/**
 * Where the loading of older feedback messages stands: running, nothing older left, or failed.
 */
public class FeedbackLoadState {
    public enum ErrorType {
        General
    }

    public volatile boolean loading;
    public volatile boolean exhausted;
    public volatile ErrorType error;
}
