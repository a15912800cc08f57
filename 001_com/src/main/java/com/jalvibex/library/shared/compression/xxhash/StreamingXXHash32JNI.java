/*
 * Computes a 32-bit xxHash incrementally, with all hashing state held in a native object addressed
 * by a handle. The handle is created from the seed at construction, replaced on reset(), and freed
 * by close() or else by finalize(); a handle of 0 marks the freed state. Every public method is
 * synchronized on the instance, so one thread cannot free the handle while another is updating or
 * digesting with it.
 */
package com.jalvibex.library.shared.compression.xxhash;

/**
 * Streaming XXHash32 whose state is kept natively through {@link XXHashJNI}.
 */
final class StreamingXXHash32JNI extends StreamingXXHash32 {

    static class Factory implements StreamingXXHash32Factory {

        public static final StreamingXXHash32Factory INSTANCE = new Factory();

        @Override
        public StreamingXXHash32 create(int seed) {
            return new StreamingXXHash32JNI(seed);
        }

    }

    /**
     * Native state handle; once it is 0, reset, getValue and update throw AssertionError.
     */
    private long nativeHandle;

    StreamingXXHash32JNI(int seed) {
        super(seed);
        nativeHandle = XXHashJNI.XXH32_init(seed);
    }

    private void checkNotFinalized() {
        if (nativeHandle == 0) {
            throw new AssertionError("Already finalized");
        }
    }


    @Override
    public synchronized void reset() {
        checkNotFinalized();
        XXHashJNI.XXH32_free(nativeHandle);
        nativeHandle = XXHashJNI.XXH32_init(seed);
    }

    @Override
    public synchronized int getValue() {
        checkNotFinalized();
        return XXHashJNI.XXH32_digest(nativeHandle);
    }

    @Override
    public synchronized void update(byte[] b, int off, int len) {
        checkNotFinalized();
        XXHashJNI.XXH32_update(nativeHandle, b, off, len);
    }

    @Override
    public synchronized void close() {
        if (nativeHandle != 0) {
            super.close();
            XXHashJNI.XXH32_free(nativeHandle);
            nativeHandle = 0;
        }
    }

    @Override
    protected synchronized void finalize() throws Throwable {
        super.finalize();
        if (nativeHandle != 0) {
            // only in case close() was not called
            XXHashJNI.XXH32_free(nativeHandle);
            nativeHandle = 0;
        }
    }
}
