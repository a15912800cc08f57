package com.jalvibex.library.capture.providers.screen;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvibex.library.JalvibexContextProvider;

/**
 * Keeps the user's answer to the screen capture consent dialog across launches.
 */
public final class UserDecisionStore {
    private static final String PREFS_NAME = "jalvibex_media_projection";
    private static final String KEY_HAS_DECISION = "hasUserDecision";
    private static final String KEY_GRANTED = "userDecisionGranted";

    private static final UserDecisionStore INSTANCE = new UserDecisionStore();

    public static UserDecisionStore getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return JalvibexContextProvider.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasUserDecision() {
        return prefs().getBoolean(KEY_HAS_DECISION, false);
    }

    public boolean isUserDecisionGranted() {
        return prefs().getBoolean(KEY_GRANTED, false);
    }

    public UserDecisionStore setHasUserDecision(boolean value) {
        prefs().edit().putBoolean(KEY_HAS_DECISION, value).apply();
        return this;
    }

    public UserDecisionStore setUserDecisionGranted(boolean value) {
        prefs().edit().putBoolean(KEY_GRANTED, value).apply();
        return this;
    }
}
