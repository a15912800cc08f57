package com.jalvibex.library.leak.common;

import androidx.annotation.NonNull;

/**
 * Severity levels of a detected leak, from least to most severe. Assigned by
 * {@link LeakSeverityClassifier}; the label is part of the domain string built by
 * {@link LeakDomains}.
 */
public enum LeakSeverity {
    /**
     * Declared from least to most severe. Each label is embedded in domain strings such as
     * "MemoryLeak::Fair".
     */
    FAIR("Fair"),
    MODERATE("Moderate"),
    SEVERE("Severe");

    @NonNull
    public final String label;

    LeakSeverity(@NonNull String label) {
        this.label = label;
    }
}
