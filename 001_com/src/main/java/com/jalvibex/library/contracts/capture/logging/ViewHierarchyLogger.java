/*
 * Single-method contract, usable as a lambda, with no arguments or result.
 */
package com.jalvibex.library.contracts.capture.logging;

import androidx.annotation.Keep;

@Keep
@FunctionalInterface
public interface ViewHierarchyLogger {
    /**
     * Captures the view hierarchy.
     */
    void captureViewHierarchy();
}
