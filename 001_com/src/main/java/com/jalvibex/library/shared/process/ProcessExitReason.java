package com.jalvibex.library.shared.process;

/**
 * Mirrors the REASON_* codes of android.app.ApplicationExitInfo (API 30+).
 */
public enum ProcessExitReason {
    REASON_UNKNOWN(0),
    REASON_EXIT_SELF(1),
    REASON_SIGNALED(2),
    REASON_LOW_MEMORY(3),
    REASON_CRASH(4),
    REASON_CRASH_NATIVE(5),
    REASON_ANR(6),
    REASON_INITIALIZATION_FAILURE(7),
    REASON_PERMISSION_CHANGE(8),
    REASON_EXCESSIVE_RESOURCE_USAGE(9),
    REASON_USER_REQUESTED(10),
    REASON_USER_STOPPED(11),
    REASON_DEPENDENCY_DIED(12),
    REASON_OTHER(13),
    REASON_FREEZER(14),
    REASON_PACKAGE_STATE_CHANGE(15),
    REASON_PACKAGE_UPDATED(16);

    private final int value;

    ProcessExitReason(int value) {
        this.value = value;
    }

    /**
     * Unknown codes map to REASON_UNKNOWN.
     */
    public static ProcessExitReason fromValue(int value) {
        for (ProcessExitReason reason : ProcessExitReason.values()) {
            if (reason.getValue() == value) {
                return reason;
            }
        }

        return REASON_UNKNOWN;
    }

    public int getValue() {
        return value;
    }
}
