package com.jalvibex.library.leak.watch;

/**
 * Detects whether {@code androidx.lifecycle.ViewModelStore} is
 * present in the host process. Pure query: does not load
 * {@link ViewModelWatchSource} itself.
 */
public final class ViewModelSupport {

    /**
     * Holder idiom: detection runs once, on first use. Catching Throwable means any load failure
     * reads as unavailable.
     */
    private static final class Holder {
        static final boolean AVAILABLE = detect();

        private static boolean detect() {
            try {
                Class.forName("androidx.lifecycle.ViewModelStore");
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    private ViewModelSupport() {
    }

    public static boolean isAvailable() {
        return Holder.AVAILABLE;
    }
}
