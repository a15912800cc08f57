package com.jalvibex.library.ndk.contracts.options;

public final class NdkOptions {
    /**
     * Keys registered by JalvibexNdk, with defaults true and false respectively.
     */
    public static final String DetectAndReport = "com.jalvibex.option.detect.crash-ndk";
    public static final String IncludeTombstoneLogs = "com.jalvibex.option.crash-ndk.tombstone-logs";

    private NdkOptions() {
    }
}
