package com.jalvibex.library.reporting.exceptions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An exception made up to report an error that has no throwable of its own, with the caller's
 * stack or a single given frame as its stack.
 */
final class SimulatedException extends Exception {

    SimulatedException(@NonNull String message) {
        super(message);
    }

    SimulatedException(@NonNull String message, @NonNull String stackFrameClass, @Nullable String stackFrameMethod) {
        super(message);
        setStackTrace(new StackTraceElement[]{
                new StackTraceElement(stackFrameClass, stackFrameMethod == null ? "" : stackFrameMethod, null, -1)});
    }

    SimulatedException(@NonNull String message, @NonNull StackTraceElement[] stack) {
        super(message);
        setStackTrace(stack);
    }
}
