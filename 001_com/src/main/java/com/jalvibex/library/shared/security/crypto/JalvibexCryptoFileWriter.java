/*
 * Wraps a file or a file descriptor in a character writer whose bytes pass through
 * JalvibexCryptoOutputStream. Each constructor opens a FileOutputStream and hands it to the crypto
 * stream. All of them except the FileDescriptor one do this through the static openStream helper,
 * which closes the file stream if building the crypto stream fails. The result goes to
 * OutputStreamWriter with either the given charset or the platform default. Encoding, buffering
 * and closing are inherited from OutputStreamWriter.
 */
package com.jalvibex.library.shared.security.crypto;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Provides functionality that is
 * roughly equivalent to encrypted {@link java.io.FileWriter}
 *
 */
public final class JalvibexCryptoFileWriter extends OutputStreamWriter {

    /**
     * Every constructor opens the target, then hands it to JalvibexCryptoOutputStream, which writes
     * plain bytes when sessionId is null or empty. The writer owns that stream and close() must be
     * called. Only closing the cipher stream writes the final cipher block, and flush() alone
     * leaves it pending.
     */
    public JalvibexCryptoFileWriter(String fileName, String sessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        // Java allows no statements before super(...), so the close-on-failure cleanup has to live
        // in the static openStream call made inside the argument list.
        super(openStream(new FileOutputStream(fileName), sessionId));
    }

    /**
     * With append true the existing bytes stay and everything the crypto stream emits starts at
     * the current end of the file.
     */
    public JalvibexCryptoFileWriter(String fileName, boolean append, String sessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        super(openStream(new FileOutputStream(fileName, append), sessionId));
    }

    public JalvibexCryptoFileWriter(File file, String sessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        super(openStream(new FileOutputStream(file), sessionId));
    }

    public JalvibexCryptoFileWriter(File file, boolean append, String sessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        super(openStream(new FileOutputStream(file, append), sessionId));
    }

    public JalvibexCryptoFileWriter(FileDescriptor out, String sessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        // This builds the crypto stream directly, without openStream's close-on-failure step.
        super(new JalvibexCryptoOutputStream(new FileOutputStream(out), sessionId));
    }

    public JalvibexCryptoFileWriter(String fileName, Charset charset, String sessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        // The charset turns characters into bytes before encryption: for example, "é" becomes two
        // bytes in UTF-8 but one in ISO-8859-1, so the encrypted length differs.
        super(openStream(new FileOutputStream(fileName), sessionId), charset);
    }

    public JalvibexCryptoFileWriter(String fileName, Charset charset, boolean append, String sessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        super(openStream(new FileOutputStream(fileName, append), sessionId), charset);
    }

    public JalvibexCryptoFileWriter(File file, Charset charset, String sessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        super(openStream(new FileOutputStream(file), sessionId), charset);
    }

    public JalvibexCryptoFileWriter(File file, Charset charset, boolean append, String sessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        super(openStream(new FileOutputStream(file, append), sessionId), charset);
    }

    /**
     * Returns the crypto stream over out. If its constructor throws anything at all, out is closed
     * first and the original throwable is rethrown.
     */
    private static JalvibexCryptoOutputStream openStream(FileOutputStream out, String sessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        try {
            return new JalvibexCryptoOutputStream(out, sessionId);
        } catch (Throwable t) {
            try {
                out.close();
            } catch (IOException e) {
                t.addSuppressed(e);
            }
            // Precise rethrow: the try block can only throw the declared checked exceptions or
            // unchecked ones, so rethrowing the caught Throwable compiles. A failed close is kept
            // as a suppressed exception, which leaves the original as the primary cause.
            throw t;
        }
    }
}
