package com.jalvibex.library;

/**
 * Policy evaluated against the secure view and activity state.
 */
public interface SendPolicy {
    /**
     * Evaluates the policy for the given state.
     * @param securityManager secure view manager
     * @param activityManager activity watcher
     * @return true if the policy is satisfied
     */
    boolean shouldSend(SecureViewManager securityManager,
                       ActivityWatcher activityManager,
                       boolean isStartRecord,
                       boolean allowPlayerUI,
                       long videoDuration);

    /**
     * @return true if the policy is enabled
     */
    boolean isEnabled();
}
