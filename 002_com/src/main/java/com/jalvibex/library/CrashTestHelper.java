package com.jalvibex.library;

import com.jalvibex.library.util.Logger;

class CrashTestHelper {
    /**
     * This always throws ArithmeticException. The log line is never reached.
     */
    static void triggerCrash() {
        // Division by zero throws an ArithmeticException
        int r = 1/Integer.parseInt("0");
        Logger.info("CrashTestHelper", String.valueOf(r));
    }
}
