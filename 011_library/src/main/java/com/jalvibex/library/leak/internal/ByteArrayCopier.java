/*
 * Declares one copy method taking a count plus source and destination arrays and offsets.
 */
package com.jalvibex.library.leak.internal;

public interface ByteArrayCopier {
    int copy(int count, byte[] src, int srcOffset, byte[] dst, int dstOffset);
}
