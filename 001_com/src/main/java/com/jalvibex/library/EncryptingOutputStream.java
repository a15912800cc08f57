package com.jalvibex.library;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Counterpart of DecryptingInputStream: writes the encryption header for the key, then the
 * encrypted bytes. Without a key, or when no cipher can be made for it, bytes pass through as is.
 */
public final class EncryptingOutputStream extends FilterOutputStream {

    public EncryptingOutputStream(OutputStream wrappedStream, String encryptionKey) {
        super(wrap(wrappedStream, encryptionKey));
    }

    private static OutputStream wrap(OutputStream wrappedStream, String encryptionKey) {
        if (StringUtils.isNullOrEmpty(encryptionKey)) {
            return wrappedStream;
        }
        Cipher cipher = CryptoHelper.createCipherForStream(encryptionKey, null, wrappedStream);
        return cipher == null ? wrappedStream : new CipherOutputStream(wrappedStream, cipher);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        out.write(buffer, offset, length);
    }
}
