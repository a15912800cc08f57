package com.jalvibex.library.crashes;

import androidx.annotation.NonNull;

/**
 * A main thread that stopped handling messages (Application Not Responding), reported with the
 * main thread's stack at that moment.
 */
public final class AnrError extends Error {

    public AnrError(@NonNull StackTraceElement[] mainThreadStackTrace) {
        super("Application Not Responding: the main thread is blocked");
        setStackTrace(mainThreadStackTrace);
    }
}
