/*
 * Wraps the "feedback" preference store as a lazily created, process-wide single instance.
 * getInstance uses double-checked locking on the volatile INSTANCE so that concurrent first calls
 * still create only one object. settings and preferences return the same store.
 */
package com.jalvibex.library.feedback

import com.jalvibex.library.shared.preferences.JalvibexPreferencesProvider
import com.jalvibex.library.shared.preferences.Preferences

internal class FeedbackPreferences {

    val preferences: Preferences

    val settings: Preferences
        get() = preferences

    init {
        // The !! makes construction throw if the provider returns null.
        preferences = JalvibexPreferencesProvider.getPreferences("feedback", true)!!
    }

    /**
     * Reads false when the key has never been written.
     */
    val isHistoryFullyLoaded: Boolean
        get() = preferences.getBoolean("history_fully_loaded", false)

    companion object {

        @Volatile
        @JvmField
        internal var INSTANCE: FeedbackPreferences? = null

        @JvmStatic
        fun getInstance(): FeedbackPreferences {
                // Reads the volatile field once outside the lock. It is read again inside the lock
                // because another thread may have set it between the check and acquiring the lock.
                var instance = INSTANCE
                if (instance == null) {
                    synchronized(this) {
                        instance = INSTANCE
                        if (instance == null) {
                            instance = FeedbackPreferences()
                            INSTANCE = instance
                        }
                    }
                }
                return instance!!
            }
    }
}
