/*
 * Declares a closeable source that reads a byte count at an offset into an okio Buffer.
 */
package com.jalvibex.library.leak.internal;

import okio.Buffer;

import java.io.Closeable;

public interface BufferSource extends Closeable {
    long read(Buffer buffer, long offset, long byteCount);
}
