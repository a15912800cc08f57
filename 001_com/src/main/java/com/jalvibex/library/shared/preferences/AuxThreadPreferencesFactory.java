package com.jalvibex.library.shared.preferences;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Opens a scope's preferences file (one SharedPreferences file per scope) and loads it.
 */
final class AuxThreadPreferencesFactory {
    private AuxThreadPreferencesFactory() {
    }

    @NonNull
    static Preferences create(@NonNull Context context, @NonNull String scope) {
        final SharedPreferencesStore store = new SharedPreferencesStore(
                context.getApplicationContext().getSharedPreferences(scope, Context.MODE_PRIVATE));
        // The first read waits until the file is loaded.
        store.contains(scope);
        return store;
    }
}
