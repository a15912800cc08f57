/*
 * Tests whether a failure contains a given exception type by walking its cause chain from the
 * outermost entry inward. The failure can be a live Throwable or a recorded
 * CrashInfo.ExceptionInfo chain.
 */
package com.jalvibex.library;

import com.jalvibex.library.crashes.AnrError;
import com.jalvibex.library.data.CrashInfo;

public abstract class ExceptionMatcher {
    /**
     * Returns true at the first link that is an instance of cls, so subclasses match too. A null
     * throwable, or a chain without a match, gives false.
     */
    public static boolean isCausedBy(Throwable throwable, Class cls) {
        if (throwable == null) {
            return false;
        }

        while (throwable != null) {
            if (cls.isInstance(throwable)) {
                return true;
            }

            throwable = throwable.getCause();
        }

        return false;
    }

    /**
     * Recorded entries carry only a class name, so this compares strings and ignores case. A
     * subclass of cls does not match here, unlike isCausedBy.
     */
    public static boolean isCausedByByName(final CrashInfo.ExceptionInfo exceptionInfo, final Class cls) {
        if (exceptionInfo == null) {
            return false;
        }

        final String name = cls.getName();

        CrashInfo.ExceptionInfo info = exceptionInfo;

        while (info != null) {
            if (name.equals(info.name)) {
                return true;
            }

            if (name.equalsIgnoreCase(info.name)) {
                return true;
            }

            info = info.cause;
        }

        return false;
    }

    public static boolean isOutOfMemory(final Throwable throwable) {
        return isCausedBy(throwable, OutOfMemoryError.class);
    }

    public static boolean isOutOfMemoryInfo(final CrashInfo.ExceptionInfo exceptionInfo) {
        return isCausedByByName(exceptionInfo, OutOfMemoryError.class);
    }

    /**
     * Accepts either the fully qualified name or the simple name of AnrError; a null name gives
     * false.
     */
    public static boolean isAnrErrorName(final String className) {
        return AnrError.class.getName().equals(className) || AnrError.class.getSimpleName().equals(className);
    }
}
