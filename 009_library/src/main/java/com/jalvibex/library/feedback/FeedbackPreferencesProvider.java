package com.jalvibex.library.feedback;

/*
 * Double-checked locking singleton holder that lazily creates and provides a
 * single FeedbackPreferences instance.
 */
public final class FeedbackPreferencesProvider {

    /**
     * Returns singleton instance of FeedbackPreferences.
     */
    public FeedbackPreferences getInstance() {
        FeedbackPreferences current = FeedbackPreferences.INSTANCE;
        // The first unlocked read keeps the fast path free of locking once the instance exists.
        if (current == null) {
            synchronized (this) {
                // The field is read again under the lock so that a thread that waited does not
                // replace an instance another thread just created.
                current = FeedbackPreferences.INSTANCE;
                if (current == null) {
                    current = new FeedbackPreferences();
                    FeedbackPreferences.INSTANCE = current;
                }
            }
        }

        // Returns the local copy so the shared field is not read a second time.
        return current;
    }
}
