package com.jalvibex.library.shared.compression.xxhash;

import java.io.Closeable;

/**
 * Incremental 32-bit xxHash: update with successive chunks, then getValue.
 */
abstract class StreamingXXHash32 implements Closeable {
    final int seed;

    StreamingXXHash32(int seed) {
        this.seed = seed;
    }

    public abstract int getValue();

    public abstract void update(byte[] buf, int off, int len);

    public abstract void reset();

    @Override
    public void close() {
    }
}
