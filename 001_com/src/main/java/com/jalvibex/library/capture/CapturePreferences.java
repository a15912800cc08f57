/*
 * Lazily created singleton over the "capture" preferences store, holding values from the previous
 * run: generation, internal-logs generation, process id, app token and background timestamp.
 * Getters return 0 or null for keys never written, and setters return this so calls can be
 * chained. setLastGeneration writes with put, while every other setter uses putAsync.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.preferences.JalvibexPreferencesProvider;
import com.jalvibex.library.shared.preferences.Preferences;

final class CapturePreferences
{
    /**
     * Volatile so that threads taking the unlocked fast path in getInstance see a fully built
     * instance.
     */
    private static volatile CapturePreferences instance;

    private static final String PREF_GENERATION = "generation";
    private static final String PREF_INT_LOGS_GENERATION = "int_logs_generation";
    private static final String PREF_PID = "pid";
    private static final String PREF_APP_TOKEN = "app_token";
    private static final String PREF_BG_TIMESTAMP = "background_timestamp";

    private final Preferences preferences;

    private CapturePreferences()
    {
        this.preferences = JalvibexPreferencesProvider.getPreferences("capture");
    }

    public static @NonNull CapturePreferences getInstance()
    {
        CapturePreferences localInstance = instance;
        if (localInstance == null)
        {
            synchronized (CapturePreferences.class)
            {
                localInstance = instance;
                // This second check under the lock stops two threads that both passed the first
                // check from creating two instances.
                if (localInstance == null)
                {
                    instance = localInstance = new CapturePreferences();
                }
            }
        }
        return localInstance;
    }

    public long getLastGeneration()
    {
        return preferences.getLong(PREF_GENERATION, 0L);
    }

    public CapturePreferences setLastGeneration(long generation)
    {
        preferences.put(PREF_GENERATION, generation);
        return this;
    }

    public long getLastInternalLogsGeneration()
    {
        return preferences.getLong(PREF_INT_LOGS_GENERATION, 0L);
    }

    public CapturePreferences setLastInternalLogsGeneration(long generation)
    {
        preferences.putAsync(PREF_INT_LOGS_GENERATION, generation);
        return this;
    }

    public int getLastProcessId()
    {
        return preferences.getInt(PREF_PID, 0);
    }

    public CapturePreferences setLastProcessId(int processId)
    {
        preferences.putAsync(PREF_PID, processId);
        return this;
    }

    public @Nullable String getLastAppToken()
    {
        // A null result means no token is stored. CaptureUtils.isSameAppToken treats that as a
        // match.
        return preferences.getString(PREF_APP_TOKEN, null);
    }

    public CapturePreferences setLastAppToken(@Nullable String appToken)
    {
        preferences.putAsync(PREF_APP_TOKEN, appToken);
        return this;
    }

    public long getLastBackgroundTimestamp()
    {
        return preferences.getLong(PREF_BG_TIMESTAMP, 0L);
    }

    public CapturePreferences setLastBackgroundTimestamp(long timestamp)
    {
        preferences.putAsync(PREF_BG_TIMESTAMP, timestamp);
        return this;
    }
}
