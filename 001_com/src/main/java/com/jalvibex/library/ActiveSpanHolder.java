package com.jalvibex.library;

import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.performance.Span;

/**
 * Holds the span that new child spans of JalvibexPerformanceCoordinator attach under. One holder
 * serves the whole process, so a span finished on another thread still clears it.
 */
public final class ActiveSpanHolder {
    private static volatile Span activeSpan;

    private ActiveSpanHolder() {
    }

    @Nullable
    public static Span getActiveSpan() {
        return activeSpan;
    }

    public static void setActiveSpan(@Nullable Span span) {
        activeSpan = span;
    }

    public static void removeActiveSpan() {
        activeSpan = null;
    }
}
