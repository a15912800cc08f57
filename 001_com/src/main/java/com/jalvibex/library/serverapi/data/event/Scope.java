package com.jalvibex.library.serverapi.data.event;

import androidx.annotation.NonNull;

/**
 * What an internal log entry relates to: the recorded fragment or the generation of a report.
 */
public enum Scope {
    Fragment("fragment"),
    Generation("generation");

    private final String value;

    Scope(String value) {
        this.value = value;
    }

    @NonNull
    @Override
    public String toString() {
        return value;
    }
}
