/*
 * A java.io.Writer that collects everything written to it in an in-memory StringBuilder, which
 * toString returns. It keeps no other state and never fails on I/O.
 */
package com.jalvibex.library;

import java.io.Serializable;
import java.io.Writer;

public final class BufferedStringWriter extends Writer implements Serializable {

    private static final long serialVersionUID = -1L;
    /**
     * Holds every character written so far. StringBuilder is not synchronized, so concurrent
     * writers need their own locking.
     */
    private final StringBuilder buffer;

    public BufferedStringWriter() {
        this.buffer = new StringBuilder();
    }

    public Writer append(char value) {
        this.buffer.append(value);
        return this;
    }

    /**
     * A null value goes to StringBuilder.append, which adds the four characters "null". The write
     * methods below skip null instead.
     */
    public Writer append(CharSequence value) {
        this.buffer.append(value);
        return this;
    }

    public Writer append(CharSequence value, int start, int end) {
        this.buffer.append(value, start, end);
        return this;
    }

    /**
     * Does nothing, so the text stays readable through toString after close, and later writes
     * still succeed.
     */
    public void close() {
    }

    public void flush() {
    }

    /**
     * A null string is ignored rather than written.
     */
    public void write(String str) {
        if (str != null) {
            this.buffer.append(str);
        }
    }

    /**
     * The off and len values are passed unchecked to StringBuilder, which throws if they fall
     * outside cbuf. A null array is ignored.
     */
    public void write(char[] cbuf, int off, int len) {
        if (cbuf != null) {
            this.buffer.append(cbuf, off, len);
        }
    }

    public String toString() {
        return this.buffer.toString();
    }
}
