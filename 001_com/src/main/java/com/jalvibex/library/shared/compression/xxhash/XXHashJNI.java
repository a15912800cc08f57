package com.jalvibex.library.shared.compression.xxhash;

import com.jalvibex.library.shared.compression.util.Native;

/**
 * Native xxHash state functions of the SDK's main native library, used by the *JNI streaming
 * hashes. The library is loaded on first use.
 */
final class XXHashJNI {
    static {
        Native.load();
    }

    private XXHashJNI() {
    }

    static native long XXH32_init(int seed);

    static native void XXH32_update(long state, byte[] src, int off, int len);

    static native int XXH32_digest(long state);

    static native void XXH32_free(long state);

    static native long XXH64_init(long seed);

    static native void XXH64_update(long state, byte[] src, int off, int len);

    static native long XXH64_digest(long state);

    static native void XXH64_free(long state);
}
