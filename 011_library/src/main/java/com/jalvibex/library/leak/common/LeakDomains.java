package com.jalvibex.library.leak.common;

import androidx.annotation.NonNull;

/**
 * Report domain naming.
 *
 * Format: "{Base}::{Severity}" for memory/thread leaks; "{Base}::{Subtype}" for resource leaks.
 */
public final class LeakDomains {

    public static final String MEMORY_PREFIX = "MemoryLeak";
    public static final String THREAD_PREFIX = "ThreadLeak";
    public static final String RESOURCE_SUFFIX = "Resource";

    private static final String SEP = "::";

    /** {@code MemoryLeak::<Severity>} — memory leak. */
    @NonNull
    public static String memoryLeak(@NonNull LeakSeverity severity) {
        // For example, SEVERE gives "MemoryLeak::Severe". Severity labels are part of the domain
        // string.
        return MEMORY_PREFIX + SEP + severity.label;
    }

    /** {@code ThreadLeak::<Severity>} — leaked thread group. */
    @NonNull
    public static String threadLeak(@NonNull LeakSeverity severity) {
        return THREAD_PREFIX + SEP + severity.label;
    }

    /** {@code MemoryLeak::Resource} — StrictMode resource leak. */
    @NonNull
    public static String resource() {
        // Uses the memory prefix with a fixed subtype instead of a severity, giving
        // "MemoryLeak::Resource".
        return MEMORY_PREFIX + SEP + RESOURCE_SUFFIX;
    }

    private LeakDomains() {
    }
}
