package com.jalvibex.library;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.extensions.Extension;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores SDK extensions and launches them on demand.
 */
final class JalvibexExtensions {
    private static final String TAG = "JalvibexExtensions";

    /**
     * Keyed by extension type, so at most one instance of each type is held.
     */
    private static final ConcurrentHashMap<Class<? extends Extension>, Extension> sLoadedExtensions = new ConcurrentHashMap<>(5, 1.0f);

    /**
     * Registers an extension in the extension registry.
     * All registered extensions will be launched once the SDK is started;
     * if the SDK is already started or starting, the extension is launched right away.
     * @param extension extension to register
     */
    static synchronized void registerExtension(@NonNull final Extension extension) {
        // The first registration wins. A later instance of the same type is dropped and never
        // launched.
        if (sLoadedExtensions.containsKey(extension.getType())) {
            // Already registered, do not double-initialize
            return;
        }

        sLoadedExtensions.put(extension.getType(), extension);

        // launchExtensions has already run at start, so an extension added later is launched here
        // with the current options. Extensions added before start wait for launchExtensions.
        if (JalvibexInternal.isStartedOrStarting()) {
            try {
                extension.launch(JalvibexEnvironment.getInstance().getOptions());
            } catch (Throwable tr) {
                JalvibexLogger.e(TAG, "Error while launching extension " + extension.getType(), tr);
            }
        }
    }

    /**
     * Returns true if an extension of the specified type has been registered already.
     * @param type type of the extension
     * @return true if the extension of the specified type has already been registered
     */
    static boolean isExtensionRegistered(@NonNull final Class<? extends Extension> type) {
        return sLoadedExtensions.containsKey(type);
    }

    /**
     * Returns an extension if it has been registered already.
     * @param type type of extension we want to return
     * @param <T> type to cast the object to
     * @return extension of the specified type or null if it has not been registered yet
     */
    @Nullable
    static <T> T getExtension(@NonNull final Class<? extends Extension> type) {
        // Unchecked cast: a wrong T fails with ClassCastException where the caller assigns the
        // result.
        return (T) sLoadedExtensions.get(type);
    }

    /**
     * Used once the SDK is started to launch all the registered extensions.
     * @param options property container which the launch call gets access to
     */
    static synchronized void launchExtensions(@NonNull final OptionsContainer options) {
        for (final Extension extension : sLoadedExtensions.values()) {
            // Each launch is isolated so one failing extension does not stop the rest.
            try {
                extension.launch(options);
            } catch (Throwable tr) {
                JalvibexLogger.e(TAG, "Error while launching extension " + extension.getType(), tr);
            }
        }
    }

    /**
     * Stops all the registered extensions.
     */
    static synchronized void stopExtensions() {
        for (final Extension extension : sLoadedExtensions.values()) {
            // Each stop is isolated so one failing extension does not stop the rest.
            try {
                extension.stop();
            } catch (Throwable tr) {
                JalvibexLogger.e(TAG, "Error while stopping extension " + extension.getType(), tr);
            }
        }
    }
}
