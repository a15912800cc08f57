package com.jalvibex.library;

import android.util.Pair;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import javax.crypto.Cipher;

import lombok.SneakyThrows;

/**
 * FileChannel implementation that encrypts all read/written data
 *
 * Null FileChannel used when either there are no <code>filePath</code> in parameters
 * or if file already exists and it is not encrypted
 */
public class EncryptedFileChannel extends FileChannel {

    /**
     * Every operation on the file goes through this channel, at offset logicalPosition +
     * headerLength while encrypted.
     */
    private final FileChannel channel; // wrapped channel which does all real work
    private final CryptoHelper.CipherSession cipherState; // our state
    private final String filePath; // path to the file, used to init internal ciphers
    /**
     * Offset 0 here is the first byte after the header, so the file offset is always
     * logicalPosition + cipherState.headerLength.
     */
    private long logicalPosition = 0; // logical position in file, excluding the header
    private final byte[] baseIv; // IV from header of the encrypted file. Retained to update IV for further blocks;
    /**
     * Holds the filler pushed for a misaligned tail; tail is below the IV length, so this fits
     * only for IVs of at most 16 bytes.
     */
    private final byte[] scratchBuffer = new byte[15]; // used for discarding bytes to 'align' encryptor if requested position is unaligned
    /**
     * True exactly when no cipher session was built: path empty, header absent, or no decryptor
     * available.
     */
    private final boolean passthrough; // 'do nothing' encryption mode. Used if there no header in input -> all data will be stored and returned as is

    /**
     * Create EncryptedFileChannel wrapper around existing channel.
     *
     * When encryption is disabled then no wrapping will occur and you can use it as null-object.
     * In case of null-object(none-mode) all calls of functions puts directly to wrapped channel.
     *
     * @param channel channel to wrap.
     * @param filePath path to the file is channel opened on.
     * @throws IOException
     */
    public EncryptedFileChannel(FileChannel channel, String filePath) throws IOException {
        this.channel = channel;
        this.filePath = filePath;

        // if filePath is empty then we are in null-object(none) mode. So all data puts through directly
        // otherwise we should check for header. If channel doesn't starts with right header then just do nothing
        // it will write/read data as it is output.

        CryptoHelper.CipherSession session = null;
        if(! StringUtils.isNullOrEmpty(filePath)) {
            long fileSize = channel.size();
            // The header sits at file offset 0, so the channel is rewound before the header is
            // written or read.
            channel.position(0); // force reset channel position to the begin
            if (fileSize == 0) {
                // empty file. Generate header and create encryptor,
                session = CryptoHelper.createCipherSession(filePath, null, channel);
            }
            else {
                // check is it valid encrypted stream
                // if it is and decryption configuration exists -> build the cipher session
                Pair<Pair<Cipher, CryptoHelper.ReinitCallback>, Long> header = CryptoHelper.readHeaderFromChannel(channel, filePath);
                // No recognised header means the file is treated as plain and the wrapper stays in
                // passthrough.
                if(header != null) {
                    Pair<Pair<Cipher, CryptoHelper.ReinitCallback>, ?> encryptor = CryptoHelper.createCipherPairFromChannel(filePath, header.first.first.getIV(), null);
                    // Without an encryptor no session is built either, so an encrypted file is then
                    // read back as raw bytes.
                    if(encryptor != null) {
                        session = new CryptoHelper.CipherSession(header.second, encryptor.first.first, header.first.first, encryptor.first.second, header.first.second);
                    }
                }
            }
        }

        this.cipherState = session;
        this.baseIv = cipherState != null ? cipherState.getIv() : null;
        this.passthrough = cipherState == null;

        // reset the streams to the beginning!
        resetCipherAt(logicalPosition);
    }

    /**
     * Resets the encrypt and decrypt ciphers to the specified position.
     * Note that this method seeks to a block aligned position in the cipher streams.
     *
     * @param position position to which the streams should seek
     */
    private void resetCipherAt(long position)
    {
        if (passthrough)
            return;

        // The IV is rebuilt from the byte offset: with a 16-byte IV, position 40 gives blockId 2
        // and tail 8.
        byte[] iv = baseIv.clone();
        long blockId = position / baseIv.length;
        int nonceSize = CryptoHelper.getNonceSize();
        for(int n=0; n<nonceSize; n++)
            iv[baseIv.length-1 - n] = (byte)(blockId >>> (n * nonceSize));

        // if callbacks are specified - use THEM to re-init the ciphers
        if (cipherState.encryptor != null)
            cipherState.encryptor.accept(iv);
        else
            CryptoHelper.reinitEncryptByName(cipherState.encryptCipher, filePath, iv);

        if (cipherState.decryptor != null)
            cipherState.decryptor.accept(iv);
        else {
            // decryptCipher may be null, so the check is required.
            if (cipherState.decryptCipher != null)
                CryptoHelper.reinitDecryptByName(cipherState.decryptCipher, filePath, iv);
        }

        // Continuing the example, 8 filler bytes are fed and their output dropped, so the next
        // update starts 8 bytes into block 2.
        int tail = (int) (position % baseIv.length);
        // for non-aligned position we are forcing the ciphers to produce proper output by
        // pushing them some filler data and dropping output
        if (tail > 0)
        {
            cipherState.encryptCipher.update(scratchBuffer, 0, tail);
            if (cipherState.decryptCipher != null)
                cipherState.decryptCipher.update(scratchBuffer, 0, tail);
        }
    }

    /**
     * Reads from the current logical position and leaves the buffer unflipped, with its position
     * just after the bytes read.
     */
    private ByteBuffer readIntoBuffer(MapMode mode, long size) throws IOException {
        final ByteBuffer buffer = ByteBuffer.allocate((int) size);
        read(buffer);
        return buffer;
    }

    // Core API methods are below
    @Override
    public int read(ByteBuffer outputBuffer) throws IOException {
        if (passthrough) return channel.read(outputBuffer);

        int outLen = outputBuffer.remaining();
        if(outLen <=0) return 0;
        ByteBuffer tbuffer = ByteBuffer.allocate(outLen);
        // Positional read, so the wrapped channel's own position is never moved here; EOF is
        // reported as -1 without touching the ciphers.
        int bytesRead = channel.read(tbuffer, logicalPosition + cipherState.headerLength);
        if(bytesRead < 0) return -1;
        tbuffer.flip();
        byte[] arr = new byte[bytesRead];
        tbuffer.get(arr);
        // Ciphers are re-seeded on every call, so output depends only on the file offset, not on
        // earlier reads or writes.
        resetCipherAt(logicalPosition);
        arr = cipherState.decryptCipher.update(arr);
        outputBuffer.put(arr);
        // Advancing by bytesRead keeps the next call's keystream aligned with the bytes that
        // follow.
        logicalPosition += bytesRead;
        return bytesRead;
    }

    @Override
    public int write(ByteBuffer inputBuffer) throws IOException {
        if (passthrough) return channel.write(inputBuffer);

        int inputLen = inputBuffer.remaining();
        if(inputLen<=0) return 0;

        byte[] origData = new byte[inputLen];
        inputBuffer.get(origData);
        // Re-seeded at the current offset so overwriting an earlier region produces the same
        // keystream that region was written with.
        resetCipherAt(logicalPosition);
        byte[] encryptedData = cipherState.encryptCipher.update(origData);
        ByteBuffer tbuffer = ByteBuffer.wrap(encryptedData); tbuffer.position(0); tbuffer.limit(encryptedData.length);
        // Positional write; the wrapped channel's position stays where position(long) last put it.
        int bytesWritten = channel.write(tbuffer, logicalPosition + cipherState.headerLength);
        logicalPosition += bytesWritten;
        return bytesWritten;
    }

    @Override
    public long read(ByteBuffer[] outputBuffers, int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset + length > outputBuffers.length)
            throw new IndexOutOfBoundsException();
        if (passthrough) return channel.read(outputBuffers, offset, length);

        // Calculate input buffer requirements
        long maxRead = 0;
        for(int i = offset; i < offset + length; i++)
        {
            maxRead += outputBuffers[i].remaining();
        }
        if(maxRead <= 0) return 0;

        // All requested bytes are read and decrypted in one pass, with the size capped at
        // Integer.MAX_VALUE.
        ByteBuffer encryptedBuffer = ByteBuffer.allocate((int)Math.min(maxRead, Integer.MAX_VALUE));

        int bytesRead = channel.read(encryptedBuffer, logicalPosition + cipherState.headerLength);

        if (bytesRead < 0) {
            return -1; // EOF
        }

        encryptedBuffer.flip();
        byte[] encrypted = new byte[bytesRead];
        encryptedBuffer.get(encrypted);
        resetCipherAt(logicalPosition);
        byte[] decrypted = cipherState.decryptCipher.update(encrypted);

        // Distribute decrypted data into output buffers
        int bufferOffset = 0;
        // Fills the buffers in order; each gets at most its remaining space, and the loop stops
        // once all decrypted bytes are placed.
        for (int i = offset; i < offset + length && bufferOffset < bytesRead; i++) {
            ByteBuffer outputBuffer = outputBuffers[i];
            int spaceInBuffer = outputBuffer.remaining();
            int toCopy = Math.min(spaceInBuffer, bytesRead - bufferOffset);
            outputBuffer.put(decrypted, bufferOffset, toCopy);
            bufferOffset += toCopy;
        }

        logicalPosition += bytesRead;
        return bytesRead;
    }

    @Override
    public long write(ByteBuffer[] inputBuffers, int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset + length > inputBuffers.length)
            throw new IndexOutOfBoundsException();
        if (passthrough) return channel.write(inputBuffers, offset, length);

        // Calculate total input size
        long totalInputSize = 0;
        for(int i = offset; i < offset + length; i++)
        {
            totalInputSize += inputBuffers[i].remaining();
        }
        if(totalInputSize <= 0) return 0;

        // Collect all input data
        byte[] allInput = new byte[(int)Math.min(totalInputSize, Integer.MAX_VALUE)];
        int inputOffset = 0;
        for (int i = offset; i < offset + length && inputOffset < allInput.length; i++) {
            ByteBuffer inputBuffer = inputBuffers[i];
            int remainingInBuffer = inputBuffer.remaining();
            int toCopy = Math.min(remainingInBuffer, allInput.length - inputOffset);
            inputBuffer.get(allInput, inputOffset, toCopy);
            inputOffset += toCopy;
        }

        resetCipherAt(logicalPosition);
        ByteBuffer encryptedBuffer = ByteBuffer.wrap(cipherState.encryptCipher.update(allInput, 0, inputOffset));

        int bytesWritten = channel.write(encryptedBuffer, logicalPosition + cipherState.headerLength);
        logicalPosition += bytesWritten;
        return bytesWritten;
    }

    @Override
    public long position() throws IOException {
        if (passthrough) return channel.position();
        // logical position excludes the header
        return logicalPosition;
    }

    @Override
    public FileChannel position(long newPosition) throws IOException {
        if (passthrough) return channel.position(newPosition);
        if (newPosition < 0) throw new IllegalArgumentException("Negative position");

        // The wrapped channel is kept headerLength ahead of the logical position.
        logicalPosition = newPosition;
        // Set the underlying channel position to accommodate our header
        channel.position(newPosition + cipherState.headerLength);
        return this;
    }

    @Override
    public long size() throws IOException {
        if (passthrough) return channel.size();

        long fullSize = channel.size();
        // Report logical size without header
        return fullSize > cipherState.headerLength ? fullSize - cipherState.headerLength : 0;
    }

    @Override
    public FileChannel truncate(long size) throws IOException {
        if (passthrough) return channel.truncate(size);

        if (size < 0) throw new IllegalArgumentException("Negative size");

        // When truncating, we must account for the header
        long targetSize = cipherState.headerLength + size;

        channel.truncate(targetSize);

        // Adjust position if it exceeds the new size
        if (logicalPosition > size) {
            logicalPosition = size;
        }

        return this;
    }

    @Override
    public void force(boolean metaData) throws IOException {
        // Forwards a force operation to the underlying channel
        // Parameter metaData specifies whether file metadata (permissions, timestamps, etc.) also need to sync
        channel.force(metaData);
    }

    @Override
    @SneakyThrows
    public long transferTo(long position, long count, WritableByteChannel target) {
        if (passthrough) return channel.transferTo(position, count, target);

        // Copies in chunks of at most 8192 bytes; with count 0 the buffer is empty and the loop
        // does not run.
        ByteBuffer buffer = ByteBuffer.allocate((int)Math.min(count, 8192)); // 8KB chunks
        long totalTransferred = 0;
        long oldPosition = logicalPosition;

        try {
            // Reads go through the decrypting read, so the target receives plaintext.
            this.position(position);

            while (totalTransferred < count) {
                /* Clear and limit buffer to what we need */
                buffer.clear();
                buffer.limit((int)Math.min(buffer.capacity(), count - totalTransferred));

                /* Read encrypted/decrypted data */
                int bytesRead = read(buffer);
                if (bytesRead < 0) break; // EOF

                /* Switch buffer to draining mode */
                buffer.flip();

                /* Transfer decrypted data to target channel */
                int bytesWritten = target.write(buffer);

                totalTransferred += bytesWritten;
                if (buffer.hasRemaining()) break; // the target took only part; stop so no decrypted bytes are dropped
            }
        }
        finally
        {
            // Restored in finally so the caller's position is unchanged even when read or write
            // throws, as the FileChannel contract requires.
            this.position(oldPosition); // important! Restore the position
        }

        return totalTransferred;
    }

    @Override
    @SneakyThrows
    public long transferFrom(ReadableByteChannel src, long position, long count) {
        if (passthrough) return channel.transferFrom(src, position, count);

        // Data from src is encrypted by write before it reaches the file.
        ByteBuffer buffer = ByteBuffer.allocate((int)Math.min(count, 8192)); // 8KB chunks
        long totalTransferred = 0;
        long oldPosition = logicalPosition;

        try {
            this.position(position);

            while (totalTransferred < count) {
                /* Clear and limit buffer appropriately */
                buffer.clear();
                long remaining = count - totalTransferred;
                buffer.limit((int)Math.min(buffer.capacity(), remaining));

                /* Read from source channel */
                int bytesRead = src.read(buffer);
                if (bytesRead < 0) break; // EOF

                /* Switch to writing mode */
                buffer.flip();

                /* Write to encrypted channel */
                int bytesWritten = write(buffer);

                totalTransferred += bytesWritten;
            }
        }
        finally
        {
            this.position(oldPosition); // important! Restore the position
        }

        return totalTransferred;
    }

    @Override
    @SneakyThrows
    public int read(ByteBuffer dst, long position) {
        // Implemented as seek, read, restore; the position seen by callers is the same before and
        // after.
        if (passthrough) return channel.read(dst, position);

        long oldPosition = logicalPosition;
        try {
            this.position(position);
            return read(dst);
        }
        finally
        {
            this.position(oldPosition); // important! Restore the position
        }
    }

    @Override
    @SneakyThrows
    public int write(ByteBuffer src, long position) {
        if (passthrough) return channel.write(src, position);

        long oldPosition = logicalPosition;
        try
        {
            this.position(position);
            return write(src);
        }
        finally {
            this.position(oldPosition); // important! Restore the position
        }
    }

    @Override
    public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {

        // Encrypted mode cannot map a buffer; mapReadOnly gives a decrypted copy instead.
        if (passthrough) return channel.map(mode, position, size);
        // Memory mapping can't be directly encrypted/decrypted; mapReadOnly returns a decrypted copy instead
        throw new UnsupportedOperationException("Buffer mapping is not supported in encrypted mode. Use mapBuffer() instead.");
    }

    /**
     * In passthrough mode this returns a real mapping; in encrypted mode it returns a heap copy of
     * decrypted bytes, and only READ_ONLY is accepted.
     */
    @SneakyThrows
    public ByteBuffer mapReadOnly(MapMode mode, long position, long size) {

        if (passthrough) return channel.map(mode, position, size);

        if (mode == MapMode.READ_ONLY) {
            long oldPosition = logicalPosition;
            try {
                this.position(position);
                return readIntoBuffer(mode, size).flip();
            }
            finally
            {
                this.position(oldPosition); // important! Restore the position
            }
        }

        throw new UnsupportedOperationException("Only READ_ONLY mapping is supported");
    }

    @Override
    public FileLock lock(long position, long size, boolean shared) throws IOException {
        if (passthrough) return channel.lock(position, size, shared);
        // File locking works with file regions, not content interpretation
        // So we can just delegate to the underlying channel, but we need to account for the header
        return channel.lock(position + cipherState.headerLength, size, shared);
    }

    @Override
    public FileLock tryLock(long position, long size, boolean shared) throws IOException {
        if (passthrough) return channel.tryLock(position, size, shared);
        // Same approach as lock - delegate to underlying channel with position adjustment
        return channel.tryLock(position + cipherState.headerLength, size, shared);
    }

    @Override
    protected void implCloseChannel() throws IOException {
        // Close the underlying channel
        channel.close();
    }
}
