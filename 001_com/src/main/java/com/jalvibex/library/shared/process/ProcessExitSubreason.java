/*
 * Maps integer exit sub-reason codes, such as the one read by reflection when the process snapshot
 * is built, to named constants numbered 0 to 32 with no gaps; getValue maps back.
 */
package com.jalvibex.library.shared.process;

public enum ProcessExitSubreason {
    SUBREASON_UNKNOWN(0),
    SUBREASON_WAIT_FOR_DEBUGGER(1),
    SUBREASON_TOO_MANY_CACHED(2),
    SUBREASON_TOO_MANY_EMPTY(3),
    SUBREASON_TRIM_EMPTY(4),
    SUBREASON_LARGE_CACHED(5),
    SUBREASON_MEMORY_PRESSURE(6),
    SUBREASON_EXCESSIVE_CPU(7),
    SUBREASON_SYSTEM_UPDATE_DONE(8),
    SUBREASON_KILL_ALL_FG(9),
    SUBREASON_KILL_ALL_BG_EXCEPT(10),
    SUBREASON_KILL_UID(11),
    SUBREASON_KILL_PID(12),
    SUBREASON_INVALID_START(13),
    SUBREASON_INVALID_STATE(14),
    SUBREASON_IMPERCEPTIBLE(15),
    SUBREASON_REMOVE_LRU(16),
    SUBREASON_ISOLATED_NOT_NEEDED(17),
    SUBREASON_CACHED_IDLE_FORCED_APP_STANDBY(18),
    SUBREASON_FREEZER_BINDER_IOCTL(19),
    SUBREASON_FREEZER_BINDER_TRANSACTION(20),
    SUBREASON_FORCE_STOP(21),
    SUBREASON_REMOVE_TASK(22),
    SUBREASON_STOP_APP(23),
    SUBREASON_KILL_BACKGROUND(24),
    SUBREASON_PACKAGE_UPDATE(25),
    SUBREASON_UNDELIVERED_BROADCAST(26),
    SUBREASON_SDK_SANDBOX_DIED(27),
    SUBREASON_SDK_SANDBOX_NOT_NEEDED(28),
    SUBREASON_EXCESSIVE_BINDER_OBJECTS(29),
    SUBREASON_OOM_KILL(30),
    SUBREASON_FREEZER_BINDER_ASYNC_FULL(31),
    SUBREASON_EXCESSIVE_OUTGOING_BROADCASTS_WHILE_CACHED(32);

    /**
     * The code this constant stands for; every code is distinct, so fromValue has at most one
     * match.
     */
    private final int value;

    ProcessExitSubreason(int value) {
        this.value = value;
    }

    /**
     * Linear scan over all 33 constants. It returns null, not SUBREASON_UNKNOWN, for any code
     * without a constant, such as 33 or -1, so callers must handle null.
     */
    public static ProcessExitSubreason fromValue(int value) {
        for (ProcessExitSubreason e : ProcessExitSubreason.values()) {
            if (e.value == value) {
                return e;
            }
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
