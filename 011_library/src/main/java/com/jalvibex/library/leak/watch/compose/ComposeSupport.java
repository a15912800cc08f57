package com.jalvibex.library.leak.watch.compose;

/**
 * Runtime presence probes for Compose UI, Compose runtime and Navigation classes.
 */
public final class ComposeSupport {

    public static boolean isComposeUiAvailable() {
        return Holder.UI;
    }

    public static boolean isComposeRuntimeAvailable() {
        return Holder.RUNTIME;
    }

    /**
     * Whether the app bundles the Navigation runtime ({@code NavController}).
     */
    public static boolean isNavigationAvailable() {
        return Holder.NAV;
    }

    private ComposeSupport() {
        // Utility class
    }

    /**
     * Initialization-on-demand holder: the {@code Class.forName} probes run at most once,
     * on first access.
     */
    private static final class Holder {
        /**
         * Each probe runs once, when Holder is first touched, so any one of the three getters
         * triggers all three lookups and later calls just read the cached field.
         */
        static final boolean UI = present("androidx.compose.ui.platform.AbstractComposeView");
        static final boolean RUNTIME = present("androidx.compose.runtime.RememberObserver");
        static final boolean NAV = present("androidx.navigation.NavController");

        private static boolean present(String className) {
            try {
                // Catching Throwable also treats a class that is present but fails to link or
                // initialize as absent, since Class.forName initializes the class it loads.
                Class.forName(className);
                return true;
            } catch (Throwable ignore) {
                return false;
            }
        }
    }
}
