/*
 * Reads bytes from a stream, decrypting them when a session id is given and CryptoSessionHelper
 * supplies a cipher, and otherwise passing them through unchanged. The constructor picks the
 * source stream once, and every method delegates to it. The one exception is the three-argument
 * read, which loops until the requested length is filled. Closing this stream closes the source
 * and through it the wrapped input.
 */
package com.jalvibex.library.shared.security.crypto;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.capture.providers.screen.CryptoSessionHelper;
import com.jalvibex.library.shared.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.crypto.CipherInputStream;

/**
 * Provides functionality that is
 * roughly equivalent to encrypted {@link java.io.FileInputStream}
 *
 */
public final class JalvibexCryptoInputStream extends InputStream {

    private final InputStream source;

    public JalvibexCryptoInputStream(@NonNull final InputStream inputStream, @Nullable final String sessionId) {
        // A null or empty session id uses the caller's stream as is, without added buffering.
        if (StringUtils.isNullOrEmpty(sessionId)) {
            source = inputStream;
            return;
        }

        // The same stream is given both to createCipherPair and to CipherInputStream, so any bytes
        // createCipherPair consumes from it are never seen by the cipher.
        InputStream in = inputStream;
        if (!(inputStream instanceof BufferedInputStream)) {
            in = new BufferedInputStream(in);
        }

        var cipherPair = CryptoSessionHelper.createCipherPair(in, sessionId);
        if (cipherPair != null) {
            // Only the first element of the pair, the cipher, is used here.
            source = new CipherInputStream(in, cipherPair.first);
        } else {
            // no cipher available: read the stream as it is
            source = in;
        }
    }

    @Override
    public int read() throws IOException {
        return source.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        // This goes straight to source rather than through the loop below, so it may return fewer
        // than b.length bytes before the end.
        return source.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Keep reading until `len` bytes are read or the stream ends.
        int n = 0;
        // Example: with len 10, reads returning 4 and then 6 give 10. If the stream ends after 4
        // bytes, the result is 4. If it ends at once, the result is -1. A len of 0 returns 0
        // without reading.
        while (n < len) {
            int count = source.read(b, off + n, len - n);
            if (count == -1) {
                return (n == 0) ? -1 : n;
            }
            n += count;
        }
        return n;
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    @Override
    public int readNBytes(byte[] b, int off, int len) throws IOException {
        return source.readNBytes(b, off, len);
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    @Override
    public byte[] readNBytes(int len) throws IOException {
        return source.readNBytes(len);
    }

    @RequiresApi(api = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    @Override
    public void skipNBytes(long n) throws IOException {
        source.skipNBytes(n);
    }

    @Override
    public long skip(long n) throws IOException {
        return source.skip(n);
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    @Override
    public boolean markSupported() {
        // The plain path without a cipher buffers the input, and BufferedInputStream supports
        // mark. On the cipher path this reports CipherInputStream's answer, which is false.
        return source.markSupported();
    }

    @Override
    public void mark(int readlimit) {
        source.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        source.reset();
    }
}
