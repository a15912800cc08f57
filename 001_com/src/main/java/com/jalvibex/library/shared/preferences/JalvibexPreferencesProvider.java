package com.jalvibex.library.shared.preferences;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.contracts.common.Callback1;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.threading.JalvibexHandlers;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one Preferences instance per scope name for the life of the process. Entries are never
 * removed, so every caller of a scope shares one instance.
 */
public final class JalvibexPreferencesProvider {

    /**
     * Each map is guarded by its own monitor. The disk-backed map and the in-memory map are
     * separate, so a scope can have an entry in both.
     */
    private static final Map preferencesByScope = new HashMap<>();
    private static final Map memoryPreferencesByScope = new HashMap<>();

    /**
     * Returns existing instance per scope or creates a new one.</br>
     * Blocks the calling thread until preferences instance is ready</br>
     * Falls back to in-memory preferences only when no Context is set and tryIfContextNotSet is true.
     * @param scope name of the preferences scope
     * @param tryIfContextNotSet use in-memory fallback when no Context is available
     * @return instance of Preferences or null if no Context is set and no fallback is allowed.
     */
    @Nullable
    public static Preferences getPreferences(@NonNull final String scope, final boolean tryIfContextNotSet ) {
        // The lock is held while the instance is created. Concurrent callers for the same scope
        // therefore get the same object, but creation for different scopes is serialized.
        synchronized (preferencesByScope) {
            Preferences result = (Preferences) preferencesByScope.get(scope);

            if (result != null) {
                return result;
            }

            Context context = JalvibexContextProvider.getContext();
            if (context == null) {
                if (tryIfContextNotSet) {
                    // The in-memory instance is not stored in preferencesByScope. Once a Context
                    // is set, a later call creates a disk-backed instance, and values written to
                    // the memory one are not carried over.
                    return getMemoryPreferences(scope);
                }

                JalvibexLogger.w("JalvibexPreferencesProvider", "Context is null");
                return null;
            }

            // Which factory is used depends only on the first caller's thread. The cached instance
            // is then returned to callers on any thread.
            if (JalvibexHandlerWrapper.isMainThread()) {
                result = MainThreadPreferencesFactory.create(context, scope);
            } else {
                result = AuxThreadPreferencesFactory.create(context, scope);
            }

            preferencesByScope.put(scope, result);
            return result;
        }
    }

    /**
     * Returns existing instance per scope or creates a new one.</br>
     * If an instance is already cached, the callback is invoked immediately on the calling thread.</br>
     * Otherwise preferences are initialized on the aux thread and delivered via the caller's handler (main by default).
     *
     * @param scope name of the preferences scope
     * @param completionCallback callback that receives preferences instance
     */
    public static void getPreferencesAsync(@NonNull final String scope,
            @Nullable final Callback1<Preferences> completionCallback) {
        if (completionCallback == null) {
            return;
        }

        // On a cache hit, the callback runs synchronously on this thread while this lock is still
        // held.
        synchronized (preferencesByScope) {
            Preferences result = (Preferences) preferencesByScope.get(scope);

            if (result != null) {
                completionCallback.run(result);
                return;
            }
        }

        // The handler is captured here on the caller's thread. Inside the Runnable the current
        // thread would be the aux thread. When the caller's thread has no handler, main is used.
        final Handler returnHandler = JalvibexHandlers.getCurrentHandler(JalvibexHandlers.getMain());

        JalvibexHandlerWrapper.runOnAuxThread(new Runnable() {
            @Override
            public void run() {
                // No in-memory fallback is used here, so the callback receives null when no
                // Context is set.
                Preferences resultPreferences = getPreferences(scope);

                Callback1.run(returnHandler, completionCallback, resultPreferences);
            }
        });
    }

    @Nullable
    public static Preferences getPreferences(@NonNull final String scope) {
        return getPreferences(scope, false);
    }

    /**
     * Never returns null. The first call for a scope creates an empty instance that is kept for
     * the life of the process.
     */
    @NonNull
    public static Preferences getMemoryPreferences(@NonNull final String scope) {
        synchronized (memoryPreferencesByScope) {
            Preferences result = (Preferences) memoryPreferencesByScope.get(scope);

            if (result != null) {
                return result;
            }

            result = MemoryPreferences.create();

            memoryPreferencesByScope.put(scope, result);
            return result;
        }
    }
}
