/*
 * Declares one getter that returns a BufferedSource from the shared okio package.
 */
package com.jalvibex.library.leak.internal;

import com.jalvibex.library.shared.okio.BufferedSource;

/**
 * Provides {@link BufferedSource} instances.
 *
 */
public interface BufferedSourceProvider {
    BufferedSource getSource();
}
