package com.jalvibex.library.contracts.extensions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Feature extension: memory, thread and resource leak detection.
 */
@SuppressWarnings("unused")
public interface Leak extends Extension {

    /** Start watching {@code object} for retention; {@code tag} optionally describes it. */
    void watchObject(@NonNull Object object, @Nullable String tag);

    /** Jetpack Navigation integration: watches the given {@code NavController}. */
    void watchNavController(@NonNull Object navController);

    /**
     * Jetpack Compose integration: watches the given composition target.
     *
     * @return an object for the caller, or null if not watched.
     */
    @Nullable Object watchComposition(@NonNull Object recomposeScope);

    /** Report a StrictMode violation. */
    void reportStrictModeViolation(@NonNull Throwable violation);
}
