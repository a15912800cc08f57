package com.jalvibex.library.contracts.reporting;

import androidx.annotation.Keep;

@Keep
public interface ExceptionOptions {
    /**
     * Option keys are string constants, and their values differ in case from the constant names.
     */
    String Domain = "domain";
    String SkipFrames = "skipFrames";
}
