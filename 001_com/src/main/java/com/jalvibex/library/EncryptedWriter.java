/*
 * Writes characters to a file through an encrypting output stream, so text is encoded to bytes and
 * then encrypted with the given key.
 */
package com.jalvibex.library;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

public final class EncryptedWriter extends OutputStreamWriter {
    public EncryptedWriter(String path, String encryptionKey) throws FileNotFoundException {
        // Uses the platform default charset and overwrites any existing file.
        super(new EncryptingOutputStream(new FileOutputStream(path), encryptionKey));
    }

    public EncryptedWriter(File file, Charset charset, boolean append, String encryptionKey) throws FileNotFoundException {
        super(new EncryptingOutputStream(new FileOutputStream(file, append), encryptionKey), charset);
    }
}
