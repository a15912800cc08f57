package com.jalvibex.library.capture;

/** Capture package constants. */
final class CaptureConstants {
    /**
     * Seconds, unlike the millisecond constants below.
     */
    public static final int CAPTURE_MAX_DEFAULT_DURATION_SEC = 60;

    public static final int CAPTURE_MAX_BACKGROUND_DURATION_SEC = 60;

    /** Time interval between successive capture entries. */
    public static final int CAPTURE_ACTIVITY_TIMESTAMP_INTERVAL_MS = 100;

    /** Typical duration of capture part in milliseconds. */
    public static final int CAPTURE_PART_DURATION_MS = 1000;

    /** Time duration limit to wait until the snapshot is ready. */
    public static final long SNAPSHOT_SYNC_TIMEOUT_SEC = 10;

    // Reject entries which timestamps is greater then monotonic clock timestamp by this limit
    public static final long CAPTURE_FUTURE_ENTRY_TIMESTAMP_DIFF_LIMIT_MS = 3000;

    /** Minimum part duration before a part switch is allowed. */
    public static final int CAPTURE_PART_MIN_DURATION_TO_SWITCH_MS = 150;

    public static final String OPTIONS_FILE_NAME = "options.bgsfile";

    /**
     * Each entry type's data file in a part directory is named by its type identifier plus this
     * extension.
     */
    public static final String DATA_FILE_EXTENSION = ".bgsfile";

    public static final String META_FILE_EXTENSION = ".bgsmeta";

    public static final int DEFAULT_ENTRY_POOL_SIZE = 5;
}
