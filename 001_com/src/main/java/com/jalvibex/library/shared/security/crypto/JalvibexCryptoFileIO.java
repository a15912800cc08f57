/*
 * Routes file reads, writes and copies through either plain file I/O, when the session id is null
 * or empty, or the crypto writer and stream classes bound to that session. The throwing methods do
 * the work. Each Safe variant calls one of them and logs failures instead of propagating them,
 * except readFileToStringSafe, which still rethrows IOException. The factory methods return open
 * streams that the caller must close.
 */
package com.jalvibex.library.shared.security.crypto;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.FileUtils;
import com.jalvibex.library.shared.util.IOUtils;
import com.jalvibex.library.shared.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Facade for reading and writing payloads that may be encrypted with a session-specific cipher.
 * <p>
 * Decides whether data should be processed as plain text (when no encryption session is provided)
 * or delegated to the crypto stream implementations.
 */
public final class JalvibexCryptoFileIO {

    public static void write(File file, CharSequence data, boolean append, @Nullable String encryptionSessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        write(file, data, Charset.defaultCharset(), append, encryptionSessionId);
    }

    /**
     * With a session id, parent directories are created before JalvibexCryptoFileWriter opens the
     * file, and the writer is closed even if the write throws.
     */
    public static void write(File file, CharSequence data, Charset charset, boolean append, @Nullable String encryptionSessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        if (StringUtils.isNullOrEmpty(encryptionSessionId)) {
            FileUtils.write(file, data, charset, append);
        } else {
            forceMkdirParent(file);
            try (Writer writer = new JalvibexCryptoFileWriter(file, charset, append, encryptionSessionId)) {
                writer.write(data.toString());
            }
        }
    }

    /**
     * Parent directories are created on both paths; in the encrypted branch try-with-resources
     * closes the crypto stream before the file stream it wraps.
     */
    public static void write(File file, byte[] data, boolean append, @Nullable String encryptionSessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        forceMkdirParent(file);
        if (StringUtils.isNullOrEmpty(encryptionSessionId)) {
            FileUtils.writeByteArrayToFile(file, data, append);
        } else {
            try (FileOutputStream fileStream = FileUtils.openOutputStream(file, append);
                 OutputStream outputStream = new JalvibexCryptoOutputStream(fileStream, encryptionSessionId)) {
                outputStream.write(data);
            }
        }
    }

    public static void writeSafe(File file, CharSequence data, @Nullable String encryptionSessionId) throws IOException {
        writeSafe(file, data, Charset.defaultCharset(), false, encryptionSessionId);
    }

    /**
     * The source is read as stored, with no decryption, and written through the session's
     * encrypting stream, so a plain source ends up encrypted; any Throwable is rethrown wrapped in
     * an IOException.
     */
    public static void copy(File from, File to, @Nullable String encryptionSessionId) throws IOException {
        forceMkdirParent(to);
        if (StringUtils.isNullOrEmpty(encryptionSessionId)) {
            FileUtils.copyFileSafe(from, to);
        } else {
            try (InputStream fis = FileUtils.openInputStream(from);
                 OutputStream fos = FileUtils.openOutputStream(to);
                 OutputStream cos = new JalvibexCryptoOutputStream(fos, encryptionSessionId)) {
                IOUtils.copy(fis, cos);
            } catch (Throwable e) {
                throw new IOException("Failed to copy encrypted data from file", e);
            }
        }
    }

    /**
     * Any exception, including cipher setup errors, is logged and swallowed, so the caller gets no
     * signal that the write failed.
     */
    public static void writeSafe(File file, CharSequence data, Charset charset, boolean append, @Nullable String encryptionSessionId) {
        try {
            write(file, data, charset, append, encryptionSessionId);
        } catch (Exception e) {
            JalvibexLogger.e("", "Failed to write encrypted data to file", e);
        }
    }

    public static void writeSafe(File file, CharSequence data, boolean append, @Nullable String encryptionSessionId) throws IOException {
        writeSafe(file, data, Charset.defaultCharset(), append, encryptionSessionId);
    }

    public static void writeSafe(File file, byte[] data, @Nullable String encryptionSessionId) {
        writeSafe(file, data, false, encryptionSessionId);
    }

    /**
     * Failures are logged and swallowed in the same way as the character-data variant.
     */
    public static void writeSafe(File file, byte[] data, boolean append, @Nullable String encryptionSessionId) {
        try {
            write(file, data, append, encryptionSessionId);
        } catch (Exception e) {
            JalvibexLogger.e("", "Failed to write encrypted data to file", e);
        }
    }

    /**
     * Copy failures are logged instead of thrown, so the destination may be missing or partly
     * written when this returns.
     */
    public static void copySafe(File from, File to, @Nullable String encryptionSessionId) {
        try {
            copy(from, to, encryptionSessionId);
        } catch (Exception e) {
            JalvibexLogger.e("", "Failed to copy encrypted data from file", e);
        }
    }

    public static String readFileToString(File file, @Nullable String encryptionSessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        return readFileToString(file, Charset.defaultCharset(), encryptionSessionId);
    }

    /**
     * On the encrypted path a null charset falls back to the default, and the file stream is also
     * closed in finally, which covers a failure in the decrypting stream's constructor before it
     * owns the stream.
     */
    @NonNull
    public static String readFileToString(File file, Charset charset, @Nullable String encryptionSessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        if (StringUtils.isNullOrEmpty(encryptionSessionId)) {
            return FileUtils.readFileToString(file, charset);
        } else {
            FileInputStream inputStream = null;
            try {
                inputStream = FileUtils.openInputStream(file);
                try (InputStream decryptStream = new JalvibexCryptoInputStream(inputStream, encryptionSessionId)) {
                    return IOUtils.toString(decryptStream, charset == null ? Charset.defaultCharset() : charset);
                }
            } finally {
                IOUtils.closeSilently(inputStream);
            }
        }
    }

    public static String readFileToStringSafe(File file, @Nullable String encryptionSessionId) throws IOException {
        return readFileToStringSafe(file, Charset.defaultCharset(), encryptionSessionId);
    }

    /**
     * IOException still propagates; any other exception, such as a cipher setup failure, is logged
     * and null is returned, so callers must handle null.
     */
    public static String readFileToStringSafe(File file, Charset charset, @Nullable String encryptionSessionId) throws IOException {
        try {
            return readFileToString(file, charset, encryptionSessionId);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            JalvibexLogger.e("", "Failed to read encrypted data from file", e);
            return null;
        }
    }

    /**
     * The plain path opens the file without append, so existing content is replaced; on the
     * encrypted path the file stream is closed and the error rethrown if the crypto wrapper cannot
     * be built.
     */
    public static OutputStream createEncryptedOutputStream(@NonNull String filePath, @Nullable String encryptionSessionId) throws IOException, InvalidAlgorithmParameterException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        if (StringUtils.isNullOrEmpty(encryptionSessionId)) {
            return new BufferedOutputStream(new FileOutputStream(filePath, false));
        } else {
            final OutputStream fileStream = FileUtils.openOutputStream(filePath);
            try {
                return new JalvibexCryptoOutputStream(fileStream, encryptionSessionId);
            } catch (Throwable e) {
                IOUtils.closeSilently(fileStream);
                throw e;
            }
        }
    }

    /**
     * The opened file stream is closed if JalvibexCryptoInputStream cannot be built; otherwise the
     * returned stream owns it.
     */
    public static InputStream createDecryptedInputStream(@NonNull String filePath, @Nullable String encryptionSessionId) throws IOException {
        if (StringUtils.isNullOrEmpty(encryptionSessionId)) {
            return new BufferedInputStream(new FileInputStream(filePath));
        } else {
            final FileInputStream fileStream = new FileInputStream(filePath);
            try {
                return new JalvibexCryptoInputStream(fileStream, encryptionSessionId);
            } catch (Throwable e) {
                IOUtils.closeSilently(fileStream);
                throw e;
            }
        }
    }

    /**
     * A file with no parent needs nothing; a false result from mkdirs is accepted when the
     * directory exists afterwards, for example when another thread created it first.
     */
    private static void forceMkdirParent(File file) throws IOException {
        final File parent = file.getParentFile();
        if (parent != null) {
            if (!parent.isDirectory()) {
                final boolean created = parent.mkdirs();
                if (!created && !parent.isDirectory()) {
                    throw new IOException("Directory '" + parent + "' could not be created");
                }
            }
        }
    }

}
