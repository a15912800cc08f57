/*
 * Keeps job bookkeeping in the "background_job" preferences store: a rolling counter that supplies
 * job ids, and per-job retry counters stored under keys prefixed with "retry_". A single lazily
 * created instance is shared, and its methods synchronize on it, so each read-modify-write of a
 * counter completes before the next one starts.
 */
package com.jalvibex.library.shared.jobs;

import androidx.annotation.NonNull;

import com.jalvibex.library.shared.preferences.JalvibexPreferencesProvider;
import com.jalvibex.library.shared.preferences.Preferences;

import java.util.Map;

public final class BackgroundJobPreferences {

    private static volatile BackgroundJobPreferences instance;

    private final Preferences preferences;

    private BackgroundJobPreferences() {
        preferences = JalvibexPreferencesProvider.getPreferences("background_job");
    }

    @NonNull
    public static BackgroundJobPreferences getInstance() {
        if (instance == null) {
            synchronized (BackgroundJobPreferences.class) {
                if (instance == null) {
                    instance = new BackgroundJobPreferences();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the stored id plus one and stores it; with nothing stored, the default of -1 gives
     * 0. Once the stored id reaches Integer.MAX_VALUE - 3, it restarts at -1, so the next call
     * returns 0 again.
     */
    public synchronized int getAndIncrementLastBundleJobId() {
        int lastId = preferences.getInt("last_job_id", -1);
        if (lastId >= Integer.MAX_VALUE - 3) {
            lastId = -1;
        }
        int nextId = lastId + 1;
        preferences.put("last_job_id", nextId);
        return nextId;
    }

    public synchronized int incrementAndGetRetryCount(@NonNull String jobKey) {
        String key = "retry_" + jobKey;
        // A key with no stored count starts from 0, so the first call returns 1.
        int newCount = preferences.getInt(key, 0) + 1;
        preferences.put(key, newCount);
        return newCount;
    }

    public synchronized void clearRetryCount(@NonNull String jobKey) {
        String key = "retry_" + jobKey;
        preferences.remove(key);
    }

    public synchronized void clearAllRetryCounters() {
        Map<String, ?> allPrefs = preferences.getAll();
        if (allPrefs == null) {
            return;
        }

        for (String key : allPrefs.keySet()) {
            if (key.startsWith("retry_")) {
                preferences.remove(key);
            }
        }
    }
}
