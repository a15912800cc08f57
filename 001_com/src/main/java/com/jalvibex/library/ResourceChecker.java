package com.jalvibex.library;

import com.jalvibex.library.data.CrashInfo;

/**
 * Tells whether an error came from the device running out of memory; such an error is logged only
 * after recording has stopped and freed its memory (JalvibexInternal.logException).
 */
final class ResourceChecker {
    private ResourceChecker() {
    }

    static boolean isInsufficient(Throwable throwable) {
        for (Throwable t = throwable; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t instanceof OutOfMemoryError) {
                return true;
            }
        }
        return false;
    }

    static boolean isInsufficient(CrashInfo.ExceptionInfo exceptionInfo) {
        return exceptionInfo != null && exceptionInfo.name != null && exceptionInfo.name.endsWith("OutOfMemoryError");
    }
}
