package com.jalvibex.library.shared.compression.xxhash;

/**
 * Hands the hashing to lz4-java's xxhash, in its fastest form on this device (native, unsafe Java
 * or safe Java).
 */
public final class XXHashFactory {
    private static volatile XXHashFactory fastestInstance;

    private final net.jpountz.xxhash.XXHashFactory impl;
    private final XXHash64 hash64;

    private XXHashFactory(net.jpountz.xxhash.XXHashFactory impl) {
        this.impl = impl;
        final net.jpountz.xxhash.XXHash64 delegate = impl.hash64();
        this.hash64 = new XXHash64() {
            @Override
            public long hash(byte[] buf, int off, int len, long seed) {
                return delegate.hash(buf, off, len, seed);
            }
        };
    }

    public static XXHashFactory fastestInstance() {
        XXHashFactory instance = fastestInstance;
        if (instance == null) {
            synchronized (XXHashFactory.class) {
                if ((instance = fastestInstance) == null) {
                    fastestInstance = instance = new XXHashFactory(net.jpountz.xxhash.XXHashFactory.fastestInstance());
                }
            }
        }
        return instance;
    }

    public XXHash64 hash64() {
        return hash64;
    }
}
