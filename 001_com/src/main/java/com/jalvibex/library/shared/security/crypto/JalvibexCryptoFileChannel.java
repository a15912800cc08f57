/*
 * Wraps a FileChannel so callers see plain bytes at logical positions while the underlying file
 * holds a header followed by ciphertext. The constructor either builds a fresh cipher state for an
 * empty file or reads the header and pairs its decryption cipher with an encryption cipher opened
 * on the same IV. When no session id is given, or either step yields null, the passthrough flag
 * sends single-buffer I/O, positioning, sizing, mapping and locking straight to the base channel.
 * In encrypted mode each read and write re-seeds the ciphers for the current logical position
 * through prepareCipherAt and then uses positional I/O at dataOffset plus that position, so
 * seeking only needs logicalPosition to change.
 */
package com.jalvibex.library.shared.security.crypto;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.capture.providers.screen.CryptoSessionHelper;
import com.jalvibex.library.shared.util.StringUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import javax.crypto.Cipher;

public final class JalvibexCryptoFileChannel extends FileChannel {

    private final FileChannel baseChannel;
    private final String sessionId;
    private final CryptoSessionHelper.FileCipherState cipherState;
    /**
     * True when no cipher state could be built; in that case the overridden single-buffer and
     * control methods delegate to baseChannel untouched.
     */
    private final boolean passthrough;

    /**
     * Plaintext offset counted from the end of the header; in encrypted mode the base channel is
     * addressed at cipherState.dataOffset plus this value.
     */
    private long logicalPosition;
    /**
     * Zero-filled scratch bytes fed to the ciphers only to advance their keystream; 15 bytes cover
     * any in-block offset when the IV is 16 bytes long.
     */
    private final byte[] counterBlock = new byte[15];
    /**
     * Base IV from the cipher state; prepareCipherAt clones it before writing a block counter into
     * it, so this array keeps its original contents.
     */
    private final byte[] iv;

    /**
     * Exceptions from size, position or the header calls propagate; the base channel's position is
     * reset to 0 before the header is inspected.
     */
    public JalvibexCryptoFileChannel(@NonNull FileChannel baseChannel, @Nullable String encryptionSessionId) throws Exception {
        this.logicalPosition = 0L;
        this.baseChannel = baseChannel;
        this.sessionId = encryptionSessionId;

        CryptoSessionHelper.FileCipherState initialized = null;
        if (!StringUtils.isNullOrEmpty(encryptionSessionId)) {
            long fileSize = baseChannel.size();
            baseChannel.position(0L);

            // An empty file has no header to read, so a new cipher state is created for the
            // session from the channel.
            if (fileSize == 0L) {
                initialized = CryptoSessionHelper.createCipherState(encryptionSessionId, null, baseChannel);
            } else {
                // readHeader yields the decryption cipher with its IV updater plus a Long, and a
                // null result leaves the channel in passthrough.
                Pair<Pair<Cipher, CryptoSessionHelper.CounterIvUpdater>, Long> decryptionHeader = CryptoSessionHelper.readHeader(baseChannel, encryptionSessionId);
                if (decryptionHeader != null) {
                    Pair<Cipher, CryptoSessionHelper.CounterIvUpdater> decryptionContext = decryptionHeader.first;
                    // The encryption cipher is opened with the IV taken from the header's
                    // decryption cipher, so both ciphers start from the same IV.
                    Pair<Pair<Cipher, CryptoSessionHelper.CounterIvUpdater>, ?> encryptionHeader = CryptoSessionHelper.openCiphers(encryptionSessionId, decryptionContext.first.getIV(), null);
                    if (encryptionHeader != null) {
                        Pair<Cipher, CryptoSessionHelper.CounterIvUpdater> encryptionContext = encryptionHeader.first;
                        initialized = new CryptoSessionHelper.FileCipherState(
                                decryptionHeader.second,
                                encryptionContext.first,
                                decryptionContext.first,
                                encryptionContext.second,
                                decryptionContext.second
                        );
                    }
                }
            }
        }

        // A null state here means passthrough for the lifetime of the channel, since these fields
        // are final.
        this.cipherState = initialized;
        this.iv = initialized != null ? initialized.getIv() : null;
        this.passthrough = initialized == null;
        // Positions both ciphers at logical 0 before first use; this returns at once in
        // passthrough.
        prepareCipherAt(logicalPosition);
    }

    // Re-seeds both ciphers for the block that holds targetPosition and advances them to the offset inside it.
    private void prepareCipherAt(long targetPosition) {
        if (passthrough) {
            return;
        }

        byte[] iv = this.iv.clone();
        // With a 16-byte IV, targetPosition 40 gives blockIndex 2 and, below, offset 8: block 2's
        // counter goes into the IV tail and 8 dummy bytes are pushed through each cipher.
        long blockIndex = targetPosition / iv.length;
        int counterBytes = CryptoSessionHelper.blockCounterBytes();
        for (int i = 0; i < counterBytes; i++) {
            iv[iv.length - 1 - i] = (byte) (blockIndex >>> (i * counterBytes));
        }

        // An IV updater, when present, re-seeds the cipher in place; otherwise the cipher is
        // re-initialised for the session with the new IV.
        if (cipherState.primaryIvUpdater != null) {
            cipherState.primaryIvUpdater.update(iv);
        } else {
            CryptoSessionHelper.initCipher(cipherState.encryptCipher, sessionId, iv);
        }

        // The decrypt cipher may be absent, in which case only the encrypt cipher is prepared.
        if (cipherState.secondaryIvUpdater != null) {
            cipherState.secondaryIvUpdater.update(iv);
        } else if (cipherState.decryptCipher != null) {
            CryptoSessionHelper.initCipherWithSession(cipherState.decryptCipher, sessionId, iv);
        }

        // The output of these updates is discarded; they only move each keystream to the offset
        // within the block.
        long offset = targetPosition % iv.length;
        if (offset > 0) {
            cipherState.encryptCipher.update(counterBlock, 0, (int) offset);
            if (cipherState.decryptCipher != null) {
                cipherState.decryptCipher.update(counterBlock, 0, (int) offset);
            }
        }
    }

    /**
     * Fills a heap buffer of size bytes by repeated read calls from the current logical position,
     * stopping early at end of file, and flips it so the result holds only the bytes read; size
     * must fit in an int.
     */
    private ByteBuffer readIntoBuffer(MapMode mode, long size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate((int) size);
        while (buffer.hasRemaining()) {
            if (read(buffer) < 0) {
                break;
            }
        }
        buffer.flip();
        return buffer;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        if (passthrough) {
            return baseChannel.read(dst);
        }

        int requested = dst.remaining();
        if (requested <= 0) {
            return 0;
        }

        ByteBuffer encryptedBuffer = ByteBuffer.allocate(requested);
        int read = baseChannel.read(encryptedBuffer, cipherState.dataOffset + logicalPosition);
        if (read < 0) {
            return -1;
        }

        encryptedBuffer.flip();
        byte[] encrypted = new byte[read];
        encryptedBuffer.get(encrypted);

        // Re-preparing before every read keeps decryption aligned after a seek or an interleaved
        // write, because both paths share the same cipher state.
        prepareCipherAt(logicalPosition);
        dst.put(cipherState.decryptCipher.update(encrypted));
        logicalPosition += read;
        return read;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        if (passthrough) {
            return baseChannel.write(src);
        }

        int remaining = src.remaining();
        if (remaining <= 0) {
            return 0;
        }

        byte[] plainBytes = new byte[remaining];
        src.get(plainBytes);

        prepareCipherAt(logicalPosition);
        byte[] encryptedBytes = cipherState.encryptCipher.update(plainBytes);
        ByteBuffer encrypted = ByteBuffer.wrap(encryptedBytes);
        encrypted.position(0);
        encrypted.limit(encryptedBytes.length);
        int written = baseChannel.write(encrypted, cipherState.dataOffset + logicalPosition);
        logicalPosition += written;
        return written;
    }

    @Override
    public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset + length > dsts.length) {
            throw new IndexOutOfBoundsException();
        }

        long requestedToRead = 0L;
        for (int i = offset; i < offset + length; i++) {
            requestedToRead += dsts[i].remaining();
        }
        if (requestedToRead <= 0L) {
            return 0L;
        }

        ByteBuffer encryptedBuffer = ByteBuffer.allocate((int) Math.min(requestedToRead, Integer.MAX_VALUE));
        int actuallyRead = baseChannel.read(encryptedBuffer, cipherState.dataOffset + logicalPosition);
        if (actuallyRead < 0) {
            return -1L;
        }

        encryptedBuffer.flip();
        byte[] encrypted = new byte[actuallyRead];
        encryptedBuffer.get(encrypted);
        prepareCipherAt(logicalPosition);
        byte[] plain = cipherState.decryptCipher.update(encrypted);

        int plainOffset = 0;
        int idx = offset;
        // For buffers with 4 and 10 bytes free and 9 bytes read, the first gets 4 bytes and the
        // second gets 5.
        while (idx < offset + length && plainOffset < actuallyRead) {
            ByteBuffer target = dsts[idx];
            int chunk = Math.min(target.remaining(), actuallyRead - plainOffset);
            target.put(plain, plainOffset, chunk);
            plainOffset += chunk;
            idx++;
        }

        logicalPosition += actuallyRead;
        return actuallyRead;
    }

    @Override
    public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset + length > srcs.length) {
            throw new IndexOutOfBoundsException();
        }

        long totalToWrite = 0L;
        for (int i = offset; i < offset + length; i++) {
            totalToWrite += srcs[i].remaining();
        }
        if (totalToWrite <= 0L) {
            return 0L;
        }

        byte[] plainBytes = new byte[(int) Math.min(totalToWrite, Integer.MAX_VALUE)];
        int copied = 0;
        int idx = offset;
        while (idx < offset + length && copied < plainBytes.length) {
            ByteBuffer source = srcs[idx];
            int chunk = Math.min(source.remaining(), plainBytes.length - copied);
            source.get(plainBytes, copied, chunk);
            copied += chunk;
            idx++;
        }

        prepareCipherAt(logicalPosition);
        ByteBuffer encrypted = ByteBuffer.wrap(cipherState.encryptCipher.update(plainBytes, 0, copied));
        int written = baseChannel.write(encrypted, cipherState.dataOffset + logicalPosition);
        logicalPosition += written;
        return written;
    }

    @Override
    public long position() throws IOException {
        if (passthrough) {
            return baseChannel.position();
        }
        return logicalPosition;
    }

    @Override
    public FileChannel position(long newPosition) throws IOException {
        if (passthrough) {
            return baseChannel.position(newPosition);
        }
        if (newPosition < 0) {
            throw new IllegalArgumentException("Negative position");
        }
        logicalPosition = newPosition;
        baseChannel.position(cipherState.dataOffset + newPosition);
        return this;
    }

    @Override
    public long size() throws IOException {
        if (passthrough) {
            return baseChannel.size();
        }
        // Logical size excludes the header; for example a 20-byte file with a 32-byte header
        // reports 0.
        long fileSize = baseChannel.size();
        return fileSize <= cipherState.dataOffset ? 0L : fileSize - cipherState.dataOffset;
    }

    @Override
    public FileChannel truncate(long size) throws IOException {
        if (passthrough) {
            return baseChannel.truncate(size);
        }
        if (size < 0) {
            throw new IllegalArgumentException("Negative size");
        }
        baseChannel.truncate(cipherState.dataOffset + size);
        if (logicalPosition > size) {
            logicalPosition = size;
        }
        return this;
    }

    @Override
    public void force(boolean metaData) throws IOException {
        baseChannel.force(metaData);
    }

    @Override
    public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
        if (passthrough) {
            return baseChannel.transferTo(position, count, target);
        }

        ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(count, 8192L));
        long transferred = 0L;
        long oldPosition = logicalPosition;

        try {
            position(position);
            while (transferred < count) {
                buffer.clear();
                buffer.limit((int) Math.min(buffer.capacity(), count - transferred));
                int read = read(buffer);
                if (read < 0) {
                    break;
                }
                buffer.flip();
                int written = target.write(buffer);
                transferred += written;
                if (buffer.hasRemaining()) {
                    break;
                }
            }
        } finally {
            position(oldPosition);
        }
        return transferred;
    }

    @Override
    public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException {
        if (passthrough) {
            return baseChannel.transferFrom(src, position, count);
        }

        ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(count, 8192L));
        long transferred = 0L;
        long oldPosition = logicalPosition;

        try {
            position(position);
            while (transferred < count) {
                buffer.clear();
                buffer.limit((int) Math.min(buffer.capacity(), count - transferred));
                int read = src.read(buffer);
                if (read < 0) {
                    break;
                }
                buffer.flip();
                int written = write(buffer);
                transferred += written;
            }
        } finally {
            position(oldPosition);
        }
        return transferred;
    }

    @Override
    public int read(ByteBuffer dst, long position) throws IOException {
        if (passthrough) {
            return baseChannel.read(dst, position);
        }

        long oldPosition = logicalPosition;
        try {
            position(position);
            return read(dst);
        } finally {
            position(oldPosition);
        }
    }

    @Override
    public int write(ByteBuffer src, long position) throws IOException {
        if (passthrough) {
            return baseChannel.write(src, position);
        }

        long oldPosition = logicalPosition;
        try {
            position(position);
            return write(src);
        } finally {
            position(oldPosition);
        }
    }

    @Override
    public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
        if (passthrough) {
            return baseChannel.map(mode, position, size);
        }
        throw new UnsupportedOperationException("Buffer mapping is not supported in encrypted mode. Use mapBuffer() instead.");
    }

    /**
     * In passthrough this is a true mapping; in encrypted mode it returns a heap buffer holding a
     * decrypted copy of up to size bytes from position, so changes to it never reach the file, and
     * only READ_ONLY is accepted.
     */
    public ByteBuffer mapBuffer(MapMode mode, long position, long size) throws IOException {
        if (passthrough) {
            return baseChannel.map(mode, position, size);
        }

        if (mode == MapMode.READ_ONLY) {
            long oldPosition = logicalPosition;
            try {
                position(position);
                return readIntoBuffer(mode, size);
            } finally {
                position(oldPosition);
            }
        } else {
            throw new UnsupportedOperationException("Only READ_ONLY mapping is supported");
        }
    }

    @Override
    public FileLock lock(long position, long size, boolean shared) throws IOException {
        if (passthrough) {
            return baseChannel.lock(position, size, shared);
        }
        return baseChannel.lock(position + cipherState.dataOffset, size, shared);
    }

    @Override
    public FileLock tryLock(long position, long size, boolean shared) throws IOException {
        if (passthrough) {
            return baseChannel.tryLock(position, size, shared);
        }
        return baseChannel.tryLock(position + cipherState.dataOffset, size, shared);
    }

    @Override
    protected void implCloseChannel() throws IOException {
        baseChannel.close();
    }

}
