package com.jalvibex.library;

import com.jalvibex.library.feedback.OnNewFeedbackListener;
import com.jalvibex.library.resourcestore.JalvibexPreferences;

import java.util.HashMap;

/**
 * The core's side of the feedback chat, one of the launch components: keeps the app's new-feedback
 * listener and the default greeting (stored in the preferences once they exist).
 */
public class FeedbackController implements ExtrasHolder {
    private volatile OnNewFeedbackListener listener;
    private volatile String greeting;

    public void setListener(OnNewFeedbackListener listener) {
        this.listener = listener;
    }

    public OnNewFeedbackListener getListener() {
        return listener;
    }

    public void setGreeting(String greeting) {
        this.greeting = greeting;
        storeGreeting();
    }

    private void storeGreeting() {
        JalvibexPreferences preferences = JalvibexCore.getInstance().getResourceStore();
        if (preferences != null && greeting != null) {
            preferences.setFeedbackGreeting(greeting);
        }
    }

    @Override
    public void onStart() {
        // A greeting set before launch reaches the preferences now.
        storeGreeting();
    }

    @Override
    public void onStop() {
    }

    @Override
    public HashMap getExtras() {
        return new HashMap();
    }
}
