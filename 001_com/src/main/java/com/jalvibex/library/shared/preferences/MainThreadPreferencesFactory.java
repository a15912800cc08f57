package com.jalvibex.library.shared.preferences;

import android.content.Context;
import android.os.StrictMode;

import androidx.annotation.NonNull;

/**
 * Opens a scope's preferences file from the main thread, where the first read of the file is
 * allowed past StrictMode's disk-read check.
 */
final class MainThreadPreferencesFactory {
    private MainThreadPreferencesFactory() {
    }

    @NonNull
    static Preferences create(@NonNull Context context, @NonNull String scope) {
        final StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            return AuxThreadPreferencesFactory.create(context, scope);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
