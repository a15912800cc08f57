/*
 * Single-method functional interface asking an implementation to capture the view hierarchy.
 */
package com.jalvibex.library.contracts.capture.consumers;

import androidx.annotation.Keep;

@FunctionalInterface
@Keep
public interface ViewHierarchyConsumer {
    void captureViewHierarchy();
}
