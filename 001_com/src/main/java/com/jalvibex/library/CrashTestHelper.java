package com.jalvibex.library;

abstract class CrashTestHelper {

    /**
     * Parsing "0" at runtime makes the division throw ArithmeticException on purpose.
     */
    static void triggerCrash() {
        // this will crash by purpose
        Logger.logInfo("CrashTestHelper", String.valueOf(1 / Integer.parseInt("0")));
    }

}
