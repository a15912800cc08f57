package com.jalvibex.library.shared.okio;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

import okio.Buffer;
import okio.ByteString;
import okio.Options;
import okio.Sink;
import okio.Source;

/**
 * A stream that keeps its own internal buffer so callers can do larger reads without a performance
 * penalty. It also allows clients to read ahead, then back up by pushing back unread bytes.
 */
public interface BufferedSource extends Source, ReadableByteChannel {
    /**
     * @deprecated Use {@link #getBuffer()}.
     *
     * Returns this source's internal buffer.
     */
    @Deprecated
    Buffer buffer();

    /**
     * Returns the same internal buffer as buffer().
     */
    Buffer getBuffer();

    /**
     * Returns true if there are no more bytes in this source.  This will block until there are bytes
     * to read or the source is definitely exhausted.
     */
    boolean exhausted() throws IOException;

    /**
     * Returns when the buffer contains at least {@code byteCount} bytes, expanding it as necessary.
     * It is an error for the source to be exhausted before {@code byteCount} bytes are read.
     */
    void require(long byteCount) throws IOException;

    /**
     * Returns true when the buffer contains at least {@code byteCount} bytes, expanding it as
     * necessary. Returns false if the source is exhausted before the requested bytes can be read.
     */
    boolean request(long byteCount) throws IOException;

    /** Removes a byte from this source and returns it. */
    byte readByte() throws IOException;

    /** Removes two bytes from this source and returns a big-endian short. */
    short readShort() throws IOException;

    /** Removes two bytes from this source and returns a little-endian short. */
    short readShortLe() throws IOException;

    /** Removes four bytes from this source and returns a big-endian int. */
    int readInt() throws IOException;

    /** Removes four bytes from this source and returns a little-endian int. */
    int readIntLe() throws IOException;

    /**
     * Removes eight bytes from this source and returns a big-endian long.
     */
    long readLong() throws IOException;

    /** Removes eight bytes from this source and returns a little-endian long. */
    long readLongLe() throws IOException;

    /**
     * Reads an optional leading minus sign followed by decimal digits. Throws
     * NumberFormatException if there are no digits or the value overflows a long.
     */
    long readDecimalLong() throws IOException;

    /**
     * Reads hexadecimal digits. For example, "ff" gives 255. More than 16 digits overflow and
     * throw NumberFormatException.
     */
    long readHexadecimalUnsignedLong() throws IOException;

    /**
     * Discards {@code byteCount} bytes from the head of this source.
     */
    void skip(long byteCount) throws IOException;

    /**
     * Removes all bytes from this source and returns them as a byte string.
     */
    ByteString readByteString() throws IOException;

    /** Removes {@code byteCount} bytes from this source and returns them as a byte string. */
    ByteString readByteString(long byteCount) throws IOException;

    /**
     * Finds the first string in {@code options} that is a prefix of this source, and if found
     * consumes those bytes and returns its index. If no string matches, this returns -1 and no
     * bytes are consumed.
     */
    int select(Options options) throws IOException;

    /**
     * Removes all bytes from this source and returns them as a byte array.
     */
    byte[] readByteArray() throws IOException;

    /** Removes {@code byteCount} bytes from this source and returns them as a byte array. */
    byte[] readByteArray(long byteCount) throws IOException;

    /**
     * Removes up to {@code sink.length} bytes from this source, copying them into {@code sink}.
     * Returns the number of bytes read, or -1 if this source is exhausted.
     */
    int read(byte[] sink) throws IOException;

    /**
     * Removes exactly {@code sink.length} bytes from this source, copying them into {@code sink}.
     * @throws EOFException if the requested bytes cannot be read.
     */
    void readFully(byte[] sink) throws IOException;

    /**
     * Removes at most {@code byteCount} bytes from this source and writes them to {@code sink}.
     * Returns the number of bytes read, or -1 if this source is exhausted.
     */
    int read(byte[] sink, int offset, int byteCount) throws IOException;

    /**
     * Removes exactly {@code byteCount} bytes from this source and appends them to {@code sink}.
     * @throws EOFException if the requested bytes cannot be read.
     */
    void readFully(Buffer sink, long byteCount) throws IOException;

    /**
     * Removes all bytes from this, and writes them to {@code sink}. Returns the total number of
     * bytes written to {@code sink} which will be 0 if this is exhausted.
     */
    long readAll(Sink sink) throws IOException;

    /** Removes all bytes from this source, decodes them as UTF-8, and returns the string. */
    String readUtf8() throws IOException;

    /**
     * Removes byteCount bytes from this source and decodes them as UTF-8.
     */
    String readUtf8(long byteCount) throws IOException;

    /**
     * Reads up to "\n" or "\r\n" and drops the terminator. A final line with no terminator is
     * still returned. Returns null only when the source is already exhausted.
     */
    @Nullable String readUtf8Line() throws IOException;

    /**
     * Like readUtf8Line, but throws EOFException if the source ends before a newline.
     */
    String readUtf8LineStrict() throws IOException;

    /**
     * Throws EOFException when no newline appears within limit bytes. Nothing is consumed in that
     * case.
     */
    String readUtf8LineStrict(long limit) throws IOException;

    /**
     * Removes a UTF-8 code point from the head of this source and returns it.
     */
    int readUtf8CodePoint() throws IOException;

    /**
     * Removes all bytes from this source and decodes them with charset.
     */
    String readString(Charset charset) throws IOException;

    /** Removes {@code byteCount} bytes from this source, decodes them as {@code charset}. */
    String readString(long byteCount, Charset charset) throws IOException;

    /**
     * Returns the index of {@code b} in this, or -1 if this source is exhausted before the
     * specified byte is found.
     */
    long indexOf(byte b) throws IOException;

    /**
     * Returns the index of {@code b} in this at or beyond {@code fromIndex}, or -1 if this
     * source is exhausted (or the limit is reached) before the specified byte is
     * found.
     */
    long indexOf(byte b, long fromIndex) throws IOException;

    /**
     * Returns the index of {@code b} in this at or beyond {@code fromIndex} but at or before
     * {@code toIndex}, or -1 if this source is exhausted (or the limit is reached) before the
     * specified byte is found, or the {@code toIndex} is reached.
     */
    long indexOf(byte b, long fromIndex, long toIndex) throws IOException;

    /**
     * Returns the index of {@code bytes} in this, or -1 if this source is
     * exhausted before the specified bytes are found.
     */
    long indexOf(ByteString bytes) throws IOException;

    /**
     * Returns the first index in this at or after {@code fromIndex} at which {@code bytes} begins,
     * or -1 if this source is exhausted before {@code bytes} ends
     */
    long indexOf(ByteString bytes, long fromIndex) throws IOException;

    /**
     * Returns the first index in this that contains any of the bytes in {@code targetBytes}.
     * Returns -1 if this source is exhausted before such.
     */
    long indexOfElement(ByteString targetBytes) throws IOException;

    /**
     * Like indexOfElement(ByteString), but starts searching at fromIndex.
     */
    long indexOfElement(ByteString targetBytes, long fromIndex) throws IOException;

    /**
     * Returns true if the bytes at {@code offset} in this source equal {@code bytes}. This expands
     * the buffer as necessary.
     */
    boolean rangeEquals(long offset, ByteString bytes) throws IOException;

    /**
     * Compares byteCount bytes of bytes, starting at bytesOffset, with this source starting at
     * offset.
     */
    boolean rangeEquals(long offset, ByteString bytes, int bytesOffset, int byteCount) throws IOException;

    /**
     * Returns a source that reads ahead without consuming bytes from this one.
     */
    BufferedSource peek();

    /**
     * Returns an input stream that reads from this source.
     */
    InputStream inputStream();
}
