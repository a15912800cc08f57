package com.jalvibex.library;

import com.jalvibex.library.util.FastFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * A null or empty password means plain files through FastFileUtils. Any other password routes
 * through the encrypting and decrypting streams.
 */
public abstract class EncryptedFiles {
    public static void writeEncryptedText(File file, CharSequence data, Charset charset, boolean append, String password) throws IOException {
        if (StringUtils.isNullOrEmpty(password)) {
            FastFileUtils.writeText(file, data, charset, append);
        } else {
            // FileOutputStream cannot create missing parent directories, so they are made before
            // the writer opens.
            ensureParentDirectory(file);

            try (Writer writer = new EncryptedWriter(file, charset, append, password)) {
                writer.write(data.toString());
            }
        }
    }

    public static void writeEncryptedBytes(File file, byte[] data, boolean append, String password) throws IOException {
        ensureParentDirectory(file);

        if (StringUtils.isNullOrEmpty(password)) {
            FastFileUtils.writeBytes(file, data, append);
        } else {
            // Resources close in reverse order, so the encrypting stream finishes writing before
            // the file stream closes.
            try (final FileOutputStream stream = FastFileUtils.openOutputStream(file, append);
                 final EncryptingOutputStream writer = new EncryptingOutputStream(stream, password)) {
                writer.write(data);
            }
        }
    }

    /**
     * Overwrites, uses the platform charset and logs failures instead of throwing.
     */
    public static void writeEncryptedText(File file, CharSequence data, String password) {
        writeEncryptedTextQuietly(file, data, Charset.defaultCharset(), false, password);
    }

    public static void copyEncryptedFile(File source, File dest, String password) throws IOException {
        ensureParentDirectory(dest);

        if (StringUtils.isNullOrEmpty(password)) {
            FastFileUtils.copyFile(source, dest);
        } else {
            try (final InputStream input = FastFileUtils.openInputStream(source);
                 final OutputStream output = FastFileUtils.newOutputStream(dest);
                 final EncryptingOutputStream writer = new EncryptingOutputStream(output, password)) {
                // Every failure, including runtime ones, is wrapped in an IOException.
                StreamUtils.copyStreamToInt(input, writer);
            } catch (Throwable err) {
                throw new IOException("Failed to copy encrypted data from file", err);
            }
        }
    }

    public static void writeEncryptedTextQuietly(File file, CharSequence data, Charset charset, boolean append, String password) {
        try {
            writeEncryptedText(file, data, charset, append, password);
        } catch (Exception err) {
            Logger.logError("", "Failed to write encrypted data to file", err);
        }
    }

    public static void writeEncryptedText(File file, CharSequence data, boolean append, String password) {
        writeEncryptedTextQuietly(file, data, Charset.defaultCharset(), append, password);
    }

    public static void writeEncryptedBytes(File file, byte[] data, String password) {
        writeEncryptedBytesQuietly(file, data, false, password);
    }

    public static void writeEncryptedBytesQuietly(File file, byte[] data, boolean append, String password) {
        try {
            writeEncryptedBytes(file, data, append, password);
        } catch (Exception err) {
            Logger.logError("", "Failed to write encrypted data to file", err);
        }
    }

    public static void copyEncryptedFileQuietly(File source, File dest, String password) {
        try {
            copyEncryptedFile(source, dest, password);
        } catch (Exception err) {
            Logger.logError("", "Failed to copy encrypted data from file", err);
        }
    }

    /**
     * Checked exceptions escape through sneakyThrow even though none are declared. On the
     * encrypted path, a null charset falls back to the platform default.
     */
    public static String readEncryptedText(File file, Charset charset, String password) {
        try {
            if (StringUtils.isNullOrEmpty(password)) {
                return FastFileUtils.readText(file, charset);
            }

            FileInputStream closeableResource = null;
            Charset fileEnc = charset;
            try {
                closeableResource = FastFileUtils.openInputStream(file);
                try (DecryptingInputStream reader = new DecryptingInputStream(closeableResource, password)) {
                    if (fileEnc == null) {
                        fileEnc = Charset.defaultCharset();
                    }
                    return StreamUtils.readToString(reader, fileEnc);
                }
            } finally {
                // Closes the raw stream even if the decrypting stream failed to construct and
                // never took ownership of it.
                StreamUtils.closeQuietly(closeableResource);
            }
        } catch (Throwable err) {
            throw sneakyThrow(err);
        }
    }

    public static String readEncryptedText(File file, String password) {
        return readEncryptedTextQuietly(file, Charset.defaultCharset(), password);
    }

    /**
     * An IOException still propagates, unchecked. Any other failure is logged and yields null.
     */
    public static String readEncryptedTextQuietly(File file, Charset charset, String password) {
        try {
            return readEncryptedText(file, charset, password);
        } catch (Exception err) {
            // read failures are passed on, anything else is logged
            if (err instanceof IOException) {
                throw err;
            }
            Logger.logError("", "Failed to read encrypted data from file", err);
            return null;
        }
    }

    /**
     * The caller owns and must close the returned stream.
     */
    public static OutputStream openEncryptedOutputStream(String file, String password) throws IOException {
        return StringUtils.isNullOrEmpty(password) ? new BufferedOutputStream(new FileOutputStream(file, false)) : new EncryptingOutputStream(FastFileUtils.createOutputStream(file), password);
    }

    public static InputStream openEncryptedInputStream(String file, String password) throws FileNotFoundException {
        return StringUtils.isNullOrEmpty(password) ? new BufferedInputStream(new FileInputStream(file)) : new DecryptingInputStream(new FileInputStream(file), password);
    }

    /**
     * Runs only when the file does not exist. If mkdirs fails because the directory already
     * exists, for example because another thread created it first, that is still success. A file
     * with no parent path is skipped.
     */
    private static void ensureParentDirectory(File name) throws IOException {
        if (!name.exists()) {
            File directory = name.getParentFile();
            if (directory != null && !directory.mkdirs() && !directory.isDirectory()) {
                throw new IOException("Directory '" + directory + "' could not be created");
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so any throwable leaves unchanged. The return type lets
        // callers write "throw sneakyThrow(err)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
