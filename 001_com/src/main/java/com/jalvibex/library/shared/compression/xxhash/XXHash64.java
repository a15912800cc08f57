package com.jalvibex.library.shared.compression.xxhash;

/**
 * 64-bit xxHash of a byte range. Instances come from XXHashFactory.
 */
public abstract class XXHash64 {
    XXHash64() {
    }

    public abstract long hash(byte[] buf, int off, int len, long seed);
}
