package com.jalvibex.library.leak.detection;

import androidx.annotation.Nullable;

/**
 * Maps StrictMode violations to a human-readable, leak-relevant label.
 *
 * <p>Matching is done on the simple class name via {@link Class#getSimpleName()}.
 */
final class StrictModeViolations {

    private StrictModeViolations() {
    }

    /**
     * Returns a leak-relevant label for the given StrictMode violation, or
     * {@code null} when the violation is not a resource-leak signal.
     *
     * @param violationEvent the violation; may be {@code null}.
     */
    @Nullable
    static String leakLabel(@Nullable Throwable violationEvent) {
        if (violationEvent == null) {
            return null;
        }

        // Only the simple name is compared, so a same-named class from any package matches. A
        // renamed subclass maps to null.
        final String simpleName = violationEvent.getClass().getSimpleName();

        // Anonymous classes have an empty simple name and fall through to null.
        switch (simpleName) {
            case "InstanceCountViolation":
                return "excessive instance count";
            case "LeakedClosableViolation":
                return "unclosed Closeable";
            case "SqliteObjectLeakedViolation":
                return "leaked SQLite cursor/object";
            case "LeakedRegistrationObjectViolation":
                return "unregistered receiver/ServiceConnection";
            default:
                return null;
        }
    }
}
