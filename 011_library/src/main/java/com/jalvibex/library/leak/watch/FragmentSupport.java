package com.jalvibex.library.leak.watch;

/**
 * Detects whether {@code androidx.fragment.app.FragmentActivity} is present
 * in the host process. Pure query: does not load
 * {@link FragmentWatchSource} itself.
 *
 * <p>The probe target is {@code androidx.fragment.app.FragmentActivity}
 * specifically because that is the symbol {@link FragmentWatchSource}
 * imports and casts to.
 */
public final class FragmentSupport {

    /**
     * Holder idiom: detect() runs once, lazily, on the first isAvailable() call, and class
     * initialization makes that thread-safe.
     */
    private static final class Holder {
        static final boolean AVAILABLE = detect();

        private static boolean detect() {
            // Catching Throwable means linkage errors also read as unavailable.
            try {
                Class.forName("androidx.fragment.app.FragmentActivity");
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    private FragmentSupport() {
    }

    public static boolean isAvailable() {
        return Holder.AVAILABLE;
    }
}
