package com.jalvibex.library.leak.internal;

/**
 * Provides {@link BufferSource} instances.
 *
 */
public interface SourceProvider {
    /**
     * The returned BufferSource is Closeable, so try-with-resources can manage it.
     */
    BufferSource source();
}
