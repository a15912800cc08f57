/*
 * Checks whether a live throwable, or a recorded CrashInfo.ExceptionInfo chain, contains a given
 * exception type by walking cause links until they run out. The OutOfMemoryError helpers simply
 * delegate to these two checks.
 */
package com.jalvibex.library.util;

import androidx.annotation.Nullable;

import com.jalvibex.library.data.CrashInfo;

public final class ExceptionUtils {

    /**
     * Uses isInstance, so subclasses of exceptionClass also match at any depth of the cause chain.
     */
    public static boolean hasSpecificException(@Nullable Throwable exception, Class<? extends Throwable> exceptionClass) {
        if (exception == null) {
            return false;
        }

        Throwable currentTargetException = exception;
        while (currentTargetException != null) {
            if (exceptionClass.isInstance(currentTargetException)) {
                return true;
            }
            currentTargetException = currentTargetException.getCause();
        }

        return false;
    }

    /**
     * Compares fully qualified class names rather than types, so a subclass recorded under its own
     * name does not match. The second test also accepts names that differ only in letter case. A
     * null name in a link matches neither test, and the walk moves on to its cause.
     */
    public static boolean hasSpecificException(@Nullable CrashInfo.ExceptionInfo exceptionInfo, Class<? extends Throwable> exceptionClass) {
        if (exceptionInfo == null) {
            return false;
        }

        String className = exceptionClass.getName();

        CrashInfo.ExceptionInfo currentTargetExceptionInfo = exceptionInfo;
        while (currentTargetExceptionInfo != null) {
            if (className.equals(currentTargetExceptionInfo.name)) {
                return true;
            }
            if (className.equalsIgnoreCase(currentTargetExceptionInfo.name)) {
                return true;
            }
            currentTargetExceptionInfo = currentTargetExceptionInfo.cause;
        }

        return false;
    }

    public static boolean isOutOfMemoryError(@Nullable Throwable exception) {
        return ExceptionUtils.hasSpecificException(exception, OutOfMemoryError.class);
    }

    public static boolean isOutOfMemoryError(@Nullable CrashInfo.ExceptionInfo exceptionInfo) {
        return ExceptionUtils.hasSpecificException(exceptionInfo, OutOfMemoryError.class);
    }

    private ExceptionUtils() {
    }
}
