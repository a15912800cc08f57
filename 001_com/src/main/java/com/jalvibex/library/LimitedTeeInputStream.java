/*
 * Wraps an input stream and copies the bytes returned by its read calls to every added tap, until
 * a byte limit is reached. count holds the number of bytes copied so far. When a read would go
 * past the limit, that read's bytes are not copied, limitReached latches, and every later read
 * passes through without copying. skip, available, mark and reset go straight to the source
 * without touching count or the taps. close closes the source and then runs the optional listener.
 */
package com.jalvibex.library;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LimitedTeeInputStream extends InputStream {
    private final InputStream source;
    /**
     * Taps are written in the order they were added. An IOException from a tap escapes read after
     * the source has already consumed the bytes.
     */
    private final List<OutputStream> taps = new ArrayList<>();
    private final int limit;
    private int count;
    private boolean limitReached;
    private Runnable closeListener;

    public LimitedTeeInputStream(InputStream source, int limit) {
        this.source = Objects.requireNonNull(source);
        // A negative limit becomes 0, so the first byte read sets limitReached and nothing is ever
        // copied.
        this.limit = Math.max(0, limit); // ensure non-negative
    }

    public LimitedTeeInputStream setCloseListener(Runnable closeListener) {
        this.closeListener = closeListener;
        return this;
    }

    public void addTap(OutputStream tap) {
        if (tap != null) {
            taps.add(tap);
        }
    }

    public boolean isLimitReached() {
        return limitReached;
    }

    @Override
    public int read() throws IOException {
        int readByte = source.read();
        if (limitReached || readByte < 0) {
            return readByte;
        }
        // Single-byte reads copy exactly limit bytes. With a limit of 2, bytes one and two are
        // copied and the third sets the flag.
        if (count >= limit) {
            limitReached = true;
            return readByte;
        }
        for (OutputStream tap : taps) {
            tap.write(readByte);
        }
        count += 1;
        return readByte;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int bytesRead = source.read(buffer);
        // A result of zero or less covers both end of stream (-1) and zero-length reads, so
        // neither is copied or counted.
        if (limitReached || bytesRead <= 0) {
            return bytesRead;
        }
        // Copying is all or nothing per chunk. With a limit of 10, a count of 8 and a read of 4,
        // 12 exceeds 10, so none of the 4 bytes are copied even though 2 would fit.
        if (count + bytesRead > limit) {
            limitReached = true;
            return bytesRead;
        }
        for (OutputStream tap : taps) {
            tap.write(buffer, 0, bytesRead);
        }
        count += bytesRead;
        return bytesRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int bytesRead = source.read(buffer, offset, length);
        if (limitReached || bytesRead <= 0) {
            return bytesRead;
        }
        if (count + bytesRead > limit) {
            limitReached = true;
            return bytesRead;
        }
        for (OutputStream tap : taps) {
            tap.write(buffer, offset, bytesRead);
        }
        count += bytesRead;
        return bytesRead;
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return source.skip(byteCount);
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        source.close();
        // The listener runs only if source.close did not throw.
        if (closeListener != null) {
            closeListener.run();
        }
    }

    @Override
    public void mark(int readlimit) {
        source.mark(readlimit);
    }

    @Override
    public synchronized void reset() throws IOException {
        source.reset();
    }

    @Override
    public boolean markSupported() {
        return source.markSupported();
    }
}
