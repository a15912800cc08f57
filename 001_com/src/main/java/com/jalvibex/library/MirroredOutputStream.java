package com.jalvibex.library;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Hosts the original output stream and optionally mirrors data written to further streams.
 * Mirror streams are limited to N bytes afterwhich they won't store any written data.
 */
public class MirroredOutputStream extends OutputStream {
    // Main stream that receives all data
    private final OutputStream target;
    // Mirror streams that store copy of the data sent to target
    private final List<OutputStream> mirrors = new ArrayList<>();

    // Max bytes to write to mirrors
    private final int limit;
    /**
     * Counts the bytes copied to the mirrors. It never exceeds limit.
     */
    private int written;
    /**
     * Once set, this flag never clears, and no mirror receives data after that.
     */
    private boolean limitReached;

    /**
     * Ctor
     *
     * @param outputStream Main output stream where all data will be written
     * @param writeLimit   Writes limit, mirror streams will only store first N bytes.
     *                     Note that the primary target stream will still receive full data.
     */
    public MirroredOutputStream(final OutputStream outputStream, final int writeLimit) {
        this.target = Objects.requireNonNull(outputStream);
        this.limit = writeLimit;
    }

    public void addMirror(final OutputStream mirror) {
        if (mirror != null) {
            mirrors.add(mirror);
        }
    }

    public boolean isLimitReached() {
        return limitReached;
    }

    /**
     * Writes the received byte to the target stream and the mirror stream in case limit has not
     * been reached. If the limit has been reached, it will never write data to any mirror stream.
     *
     * @param b the <code>byte</code>.
     * @throws IOException if main stream cannot be written to
     */
    @Override
    public void write(final int b) throws IOException {
        // The target is written first. If it throws, the mirrors and the counter stay untouched.
        target.write(b);

        if (limitReached) {
            return;
        }

        // With limit 3, bytes one to three are mirrored and the fourth byte sets the flag.
        if (written >= limit) {
            limitReached = true;
            return;
        }

        for (OutputStream mirror : mirrors)
            mirror.write(b);
        ++written;
    }

    /**
     * Closes the main stream and potential mirror stream.
     *
     * @throws IOException See close() on other streams
     */
    @Override
    public void close() throws IOException {
        target.close();
        for (OutputStream mirror : mirrors)
            mirror.close();
    }

    /**
     * Flush main and potential mirror stream.
     *
     * @throws IOException See flush() on other streams
     */
    @Override
    public void flush() throws IOException {
        target.flush();

        for (OutputStream mirror : mirrors)
            mirror.flush();
    }

    /**
     * Writes the byte array to the target stream and if limit has not been reached, to the mirror
     * stream as well.
     *
     * @param b the data.
     * @throws IOException See write() on other streams
     */
    @Override
    public void write(final byte[] b) throws IOException {
        target.write(b);

        if (limitReached) {
            return;
        }

        // A chunk that would cross the limit is not mirrored at all. With limit 10, written 8 and
        // a 4-byte write, the mirrors keep 8 bytes.
        if (written + b.length > limit) {
            limitReached = true;
            return;
        }

        for (OutputStream mirror : mirrors)
            mirror.write(b);
        written += b.length;
    }

    /**
     * Writes the byte array portion to the main stream and to the mirrored stream limit has
     * not been reached.
     *
     * @param b   the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     * @throws IOException See write() on other streams
     */
    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        target.write(b, off, len);

        if (limitReached) {
            return;
        }

        // The same rule applies as for the whole-array write: mirrors never get part of a chunk.
        if (written + len > limit) {
            limitReached = true;
            return;
        }

        for (OutputStream mirror : mirrors)
            mirror.write(b, off, len);
        written += len;
    }
}
