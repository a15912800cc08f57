package com.jalvibex.library.shared.process;

/**
 * Mirrors the START_REASON_* codes of android.app.ApplicationStartInfo (API 35+).
 */
public enum ProcessStartReason {
    START_REASON_ALARM(0),
    START_REASON_BACKUP(1),
    START_REASON_BOOT_COMPLETE(2),
    START_REASON_BROADCAST(3),
    START_REASON_CONTENT_PROVIDER(4),
    START_REASON_JOB(5),
    START_REASON_LAUNCHER(6),
    START_REASON_LAUNCHER_RECENTS(7),
    START_REASON_OTHER(8),
    START_REASON_PUSH(9),
    START_REASON_SERVICE(10),
    START_REASON_START_ACTIVITY(11);

    private final int value;

    ProcessStartReason(int value) {
        this.value = value;
    }

    /**
     * Unknown codes map to START_REASON_OTHER.
     */
    public static ProcessStartReason fromValue(int value) {
        for (ProcessStartReason reason : ProcessStartReason.values()) {
            if (reason.getValue() == value) {
                return reason;
            }
        }

        return START_REASON_OTHER;
    }

    public int getValue() {
        return value;
    }
}
