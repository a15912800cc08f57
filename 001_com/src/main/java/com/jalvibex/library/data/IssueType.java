package com.jalvibex.library.data;

import androidx.annotation.NonNull;

/**
 * The kind of a report. toString gives the string the server receives.
 */
public enum IssueType {
    Bug("bug"),
    Crash("crash"),
    Error("error");

    private final String value;

    IssueType(String value) {
        this.value = value;
    }

    /**
     * An unknown or null string gives defaultType.
     */
    public static IssueType fromStringValue(String value, IssueType defaultType) {
        for (IssueType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return defaultType;
    }

    @NonNull
    @Override
    public String toString() {
        return value;
    }
}
