package com.jalvibex.library;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/** Keeps the session access token of each app token across launches. */
public final class TokenStore {
    private static final String PREFS_NAME = "jalvibex_session_tokens";
    private static final TokenStore INSTANCE = new TokenStore();

    public static TokenStore getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences() {
        return JalvibexContextProvider.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Returns the stored access token for the app token, or {@code null} if there is none. */
    @Nullable
    public String load(String appToken) {
        return preferences().getString(appToken, null);
    }

    /** Stores the access token for the app token; {@code null} removes it. */
    public void save(String appToken, @Nullable String accessToken) {
        SharedPreferences.Editor editor = preferences().edit();
        if (accessToken == null) {
            editor.remove(appToken);
        } else {
            editor.putString(appToken, accessToken);
        }
        editor.apply();
    }
}
