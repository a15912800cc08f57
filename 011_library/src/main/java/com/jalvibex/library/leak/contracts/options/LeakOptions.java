/*
 * Defines the option key strings for memory and thread leak detection, each paired with a default
 * value constant. The private constructor stops instantiation, so only the static constants are
 * used.
 */
package com.jalvibex.library.leak.contracts.options;

public final class LeakOptions {

    public static final String DetectMemoryLeaks = "com.jalvibex.option.detect.memory_leaks";
    public static final String DetectMemoryLeaksMode = "com.jalvibex.option.detect.memory_leaks.mode";
    public static final String DetectMemoryLeaksDeepSampleRate = "com.jalvibex.option.detect.memory_leaks.deep_sample_rate";
    public static final String DetectThreadLeaks = "com.jalvibex.option.detect.thread_leaks";

    public static final boolean DETECT_MEMORY_LEAKS_DEFAULT = true;
    public static final boolean DETECT_THREAD_LEAKS_DEFAULT = false;
    public static final String MEMORY_MODE_DEFAULT = "Fast";
    public static final float MEMORY_DEEP_SAMPLE_RATE_DEFAULT = 1.0f;

    private LeakOptions() {}
}
