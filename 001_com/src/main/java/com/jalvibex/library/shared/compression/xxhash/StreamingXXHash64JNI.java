/*
 * Computes a 64-bit xxHash incrementally through a native state handle obtained from the seed.
 * Input is fed with update(), getValue() digests what has been fed so far and leaves the handle
 * usable, and reset() frees the handle and creates a fresh one from the same seed. close() can be
 * called more than once: it frees only when the handle is nonzero and then zeroes it, so
 * finalize() frees nothing after an explicit close.
 */
package com.jalvibex.library.shared.compression.xxhash;

/**
 * Streaming XXHash64 whose state is kept natively through {@link XXHashJNI}.
 */
final class StreamingXXHash64JNI extends StreamingXXHash64 {

    static class Factory implements StreamingXXHash64Factory {

        public static final StreamingXXHash64Factory INSTANCE = new Factory();

        @Override
        public StreamingXXHash64 create(long seed) {
            return new StreamingXXHash64JNI(seed);
        }

    }

    private long nativeHandle;

    StreamingXXHash64JNI(long seed) {
        super(seed);
        nativeHandle = XXHashJNI.XXH64_init(seed);
    }

    private void checkNotFinalized() {
        if (nativeHandle == 0) {
            throw new AssertionError("Already finalized");
        }
    }

    @Override
    public synchronized void reset() {
        checkNotFinalized();
        XXHashJNI.XXH64_free(nativeHandle);
        nativeHandle = XXHashJNI.XXH64_init(seed);
    }

    @Override
    public synchronized long getValue() {
        checkNotFinalized();
        return XXHashJNI.XXH64_digest(nativeHandle);
    }

    @Override
    public synchronized void update(byte[] b, int off, int len) {
        checkNotFinalized();
        XXHashJNI.XXH64_update(nativeHandle, b, off, len);
    }

    /**
     * Zeroing the handle after freeing makes later calls fail in checkNotFinalized instead of
     * passing a freed handle to native code.
     */
    @Override
    public synchronized void close() {
        if (nativeHandle != 0) {
            super.close();
            XXHashJNI.XXH64_free(nativeHandle);
            nativeHandle = 0;
        }
    }

    @Override
    protected synchronized void finalize() throws Throwable {
        super.finalize();
        if (nativeHandle != 0) {
            // only in case close() was not called
            XXHashJNI.XXH64_free(nativeHandle);
            nativeHandle = 0;
        }
    }
}
