package com.jalvibex.library.shared.compression.xxhash;

import java.io.Closeable;

/**
 * Incremental 64-bit xxHash: update with successive chunks, then getValue.
 */
abstract class StreamingXXHash64 implements Closeable {
    final long seed;

    StreamingXXHash64(long seed) {
        this.seed = seed;
    }

    public abstract long getValue();

    public abstract void update(byte[] buf, int off, int len);

    public abstract void reset();

    @Override
    public void close() {
    }
}
