/*
 * Static pass-throughs: each of reset, getSessionId and isAllowed makes one CryptoHelper call.
 */
package com.jalvibex.library;

public abstract class SdkBridge {
    public static void reset() {
        CryptoHelper.noop();
    }

    public static String getSessionId() {
        return CryptoHelper.getDeadEndSentinel();
    }

    public static boolean isAllowed(final String id) {
        return CryptoHelper.isDeadEndSentinel(id);
    }

}
