package com.jalvibex.library.network.data;

/**
 * A captured body buffer. FilledBufferLength is how many bytes of Buffer hold data, IsExceeded
 * whether the body was longer than the capture limit.
 */
public class BufferInfo {
    public final byte[] Buffer;
    public final int FilledBufferLength;
    public final boolean IsExceeded;

    public BufferInfo(byte[] buffer, boolean isExceeded) {
        this(buffer, buffer == null ? 0 : buffer.length, isExceeded);
    }

    public BufferInfo(byte[] buffer, int filledBufferLength, boolean isExceeded) {
        Buffer = buffer;
        FilledBufferLength = filledBufferLength;
        IsExceeded = isExceeded;
    }
}
