/*
 * Writes bytes to a stream, encrypting them through CipherOutputStream when the session id is
 * non-empty and CryptoSessionHelper returns a cipher, and otherwise writing them straight through.
 * The constructor decides once and records both the encrypted flag and the cipher's IV. Writes,
 * flush and close delegate to the chosen destination.
 */
package com.jalvibex.library.shared.security.crypto;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.capture.providers.screen.CryptoSessionHelper;
import com.jalvibex.library.shared.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;

/**
 * Provides functionality that is
 * roughly equivalent to encrypted {@link java.io.FileOutputStream}
 *
 */

public final class JalvibexCryptoOutputStream extends OutputStream {

    private final boolean encrypted;
    private final OutputStream destination;
    private final byte[] iv;

    public JalvibexCryptoOutputStream(@NonNull OutputStream outputStream, @Nullable String sessionId) throws InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {

        Cipher cipher;
        // Short-circuit evaluation means createCipher is not called for an empty session. A null
        // cipher from the helper also falls back to plain output.
        if (StringUtils.isNullOrEmpty(sessionId) || (cipher = CryptoSessionHelper.createCipher(sessionId, null, outputStream)) == null) {
            encrypted = false;
            destination = outputStream;
            iv = null;
            return;
        }

        // This is the IV of the cipher CryptoSessionHelper created. Cipher.getIV returns null for
        // ciphers that use none.
        iv = cipher.getIV();
        destination = new CipherOutputStream(outputStream, cipher);
        encrypted = true;
    }

    @Nullable
    public byte[] getIV() {
        // Returns a copy so callers cannot alter the stored IV. The result is null whenever output
        // is plain.
        return iv == null ? null : iv.clone();
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void write(int b) throws IOException {
        destination.write(b);
    }

    public void write(byte[] b) throws IOException {
        destination.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        destination.write(b, off, len);
    }

    public void flush() throws IOException {
        destination.flush();
    }

    public void close() throws IOException {
        // On the encrypted path, CipherOutputStream.close runs doFinal, writes the last block and
        // then closes the wrapped stream.
        destination.close();
    }
}
