/*
 * Wraps an input stream so that, when a key is given, bytes read from it are decrypted by a cipher
 * set up from a header at the start of the stream; with no key, bytes pass through unchanged. The
 * constructor reads the header once, and every later read, skip, mark and close call forwards to
 * the inner stream chosen there.
 */
package com.jalvibex.library;

import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public final class DecryptingInputStream extends InputStream {
    private final InputStream wrappedStream;

    public DecryptingInputStream(InputStream wrappedStream, String encryptionKey) {
        if (StringUtils.isNullOrEmpty(encryptionKey)) {
            this.wrappedStream = wrappedStream;
            return;
        }

        // The header reader always receives a BufferedInputStream, which supports mark and reset;
        // a stream that is already buffered is used as is.
        if (!(wrappedStream instanceof BufferedInputStream)) {
            wrappedStream = new BufferedInputStream(wrappedStream);
        }

        Pair cipherWithIv = CryptoHelper.readEncryptionHeader(wrappedStream, encryptionKey);
        // When no cipher can be set up from the header, reading continues from the same buffered
        // stream as plain data.
        if (null != cipherWithIv) {
            this.wrappedStream = new CipherInputStream(wrappedStream, (Cipher) cipherWithIv.first);
        }
        else {
            this.wrappedStream = wrappedStream;
        }
    }

    @Override
    public int read() throws IOException {
        return this.wrappedStream.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int totalRead = 0;
        while (totalRead < byteCount) {
            int read = this.wrappedStream.read(buffer, byteOffset + totalRead, byteCount - totalRead);
            if (read == -1) {
                return totalRead == 0 ? -1 : totalRead;
            }

            totalRead += read;
        }

        return totalRead;
    }

    public int readNBytes(byte[] buffer, int off, int len) throws IOException
    {
        return this.wrappedStream.readNBytes(buffer, off, len);
    }

    public byte[] readNBytes(int len) throws IOException
    {
        return this.wrappedStream.readNBytes(len);
    }

    public void skipNBytes(long n) throws IOException
    {
        this.wrappedStream.skipNBytes(n);
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return this.wrappedStream.skip(byteCount);
    }

    @Override
    public int available() throws IOException {
        return this.wrappedStream.available();
    }

    @Override
    public void close() {
        try {
            this.wrappedStream.close();
        }
        catch (Throwable ex)
        {
            throw sneakyThrow(ex);
        }
    }

    @Override
    public boolean markSupported() {
        return this.wrappedStream.markSupported();
    }

    @Override
    public void mark(int readLimit) {
        this.wrappedStream.mark(readLimit);
    }

    @Override
    public void reset() throws IOException {
        this.wrappedStream.reset();
    }

    // Rethrows any throwable without declaring checked exceptions.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
