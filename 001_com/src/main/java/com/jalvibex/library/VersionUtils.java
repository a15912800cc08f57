package com.jalvibex.library;

/**
 * SDK version checks at launch (JalvibexInternal.prepareToRestart).
 */
final class VersionUtils {
    private VersionUtils() {
    }

    /** True when the stored version is the running one; no stored version (first run) is not the same. */
    static boolean isSameVersion(String previous, String current) {
        return previous != null && previous.equals(current);
    }
}
