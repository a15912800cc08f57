package com.jalvibex.library.shared.okio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;

import okio.Buffer;
import okio.ByteString;
import okio.Sink;
import okio.Source;

/**
 * A sink that keeps a buffer internally so that callers can do small writes without a performance
 * penalty.
 */
public interface BufferedSink extends Sink, WritableByteChannel {
    /**
     * Returns this sink's internal buffer.
     */
    Buffer buffer();

    BufferedSink write(ByteString byteString) throws IOException;

    BufferedSink write(byte[] source) throws IOException;

    BufferedSink write(byte[] source, int offset, int byteCount) throws IOException;

    /**
     * Returns the number of bytes read from the source, which is 0 if the source is already
     * exhausted.
     */
    long writeAll(Source source) throws IOException;

    /**
     * Throws EOFException if the source is exhausted before byteCount bytes are written.
     */
    BufferedSink write(Source source, long byteCount) throws IOException;

    BufferedSink writeUtf8(String string) throws IOException;

    BufferedSink writeUtf8(String string, int beginIndex, int endIndex) throws IOException;

    BufferedSink writeUtf8CodePoint(int codePoint) throws IOException;

    BufferedSink writeString(String string, Charset charset) throws IOException;

    BufferedSink writeString(String string, int beginIndex, int endIndex, Charset charset) throws IOException;

    BufferedSink writeByte(int b) throws IOException;

    /**
     * Writes the low 16 bits big-endian. For example, 0x1234 becomes 0x12 0x34, and the Le variant
     * writes 0x34 0x12.
     */
    BufferedSink writeShort(int s) throws IOException;

    BufferedSink writeShortLe(int s) throws IOException;

    BufferedSink writeInt(int i) throws IOException;

    BufferedSink writeIntLe(int i) throws IOException;

    BufferedSink writeLong(long v) throws IOException;

    BufferedSink writeLongLe(long v) throws IOException;

    /**
     * Writes ASCII decimal digits. For example, -42 becomes "-42".
     */
    BufferedSink writeDecimalLong(long v) throws IOException;

    /**
     * Treats the value as unsigned. For example, 255 becomes "ff", and -1 becomes
     * "ffffffffffffffff".
     */
    BufferedSink writeHexadecimalUnsignedLong(long v) throws IOException;

    /**
     * Writes all buffered data to the underlying sink, if one exists. Then that sink is recursively
     * flushed which pushes data as far as possible towards its ultimate destination.
     */
    @Override
    void flush() throws IOException;

    /**
     * Moves all buffered bytes to the underlying sink. Unlike flush, it does not flush that sink.
     */
    BufferedSink emit() throws IOException;

    /**
     * Moves only full segments and keeps the partial tail buffered.
     */
    BufferedSink emitCompleteSegments() throws IOException;

    OutputStream outputStream();
}
