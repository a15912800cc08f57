package com.jalvibex.library.shared.security.crypto;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.capture.providers.screen.CryptoSessionHelper;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.CipherOutputStream;

/**
 * Provides "in-memory" file encryption using {@link CipherOutputStream}
 *
 * <p>Clear text is kept in a memfd_create descriptor and is encrypted
 * only when it is written out.
 *
 */
@RequiresApi(30)
public final class JalvibexCryptoInMemoryFile implements Closeable {

    private FileDescriptor fileDescriptor;
    private final String sessionId;

    /**
     * The clear text is kept in an anonymous memory file named by tag. Only writeEncryptedToFile
     * uses sessionId.
     */
    public JalvibexCryptoInMemoryFile(@NonNull String tag, @NonNull String sessionId) throws ErrnoException {
        this.sessionId = sessionId;
        fileDescriptor = Os.memfd_create(tag, 0);
    }

    public FileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    @Override
    public void close() throws IOException {
        try {
            // Calling close again does nothing, since the descriptor is null after the first call.
            if (fileDescriptor != null && fileDescriptor.valid()) {
                Os.close(fileDescriptor);
            }
            // Make sure fileDescriptor is not reused if this file
            // is disposed at least once
            fileDescriptor = null;
        } catch (Throwable t) {
            throw new IOException("Failed to close resources", t);
        }
    }

    @NonNull
    public byte[] read() throws IOException {
        try {
            StructStat fdStat = Os.fstat(fileDescriptor);
            byte[] buffer = new byte[(int) fdStat.st_size];
            // Writes through the descriptor leave the offset at the end, so rewind to read from
            // byte 0. The offset is shared, so this also moves the position seen by anyone writing
            // to the descriptor.
            Os.lseek(fileDescriptor, 0, OsConstants.SEEK_SET);
            Os.read(fileDescriptor, buffer, 0, buffer.length);
            return buffer;
        } catch (Throwable t) {
            throw new IOException("Failed to read encrypted data", t);
        }
    }

    public void writeEncryptedToFile(@NonNull String filename) throws IOException {
        // Save in-memory data to file in encrypted form
        try (var fileOutputStream = new FileOutputStream(filename)) {
            writeEncryptedToFile(fileOutputStream);
        }
    }

    /**
     * Encrypts the whole memory file from its start, whatever the current offset. Closing the
     * cipher stream writes the last block and also closes outputStream, so the caller's stream is
     * closed on return.
     */
    public void writeEncryptedToFile(@NonNull OutputStream outputStream) throws IOException {
        try {
            // Write the data to outputStream
            try (var encryptedOutputStream = new CipherOutputStream(
                    outputStream,
                    CryptoSessionHelper.createCipher(sessionId, null, outputStream))) {
                // seek to the file beginning in order to read all of it
                Os.lseek(getFileDescriptor(), 0, OsConstants.SEEK_SET);

                byte[] buffer = new byte[4096];
                int len;
                while ((len = Os.read(getFileDescriptor(), buffer, 0, buffer.length)) > 0) {
                    encryptedOutputStream.write(buffer, 0, len);
                }
            }
        } catch (Throwable t) {
            throw new IOException("Failed to write encrypted data to file", t);
        }
    }
}
