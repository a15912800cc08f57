/*
 * Exposes a file as an mp4parser DataSource, reading either through a plain FileChannel or, when a
 * key is given, through an EncryptedFileChannel wrapped around it. Every channel operation except
 * close is synchronized on this instance, so calls on one source do not interleave on the shared
 * position.
 */
package com.jalvibex.library;

import com.googlecode.mp4parser.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;

public final class FileDataSource implements DataSource {

    /**
     * File name without its directory, returned by toString.
     */
    String name;
    FileChannel channel;

    public FileDataSource(String filePath, String encKey) throws IOException {
        File file = new File(filePath);

        // A null or empty key selects the unencrypted channel; any other key wraps the raw channel
        // in EncryptedFileChannel.
        if (StringUtils.isNullOrEmpty(encKey))
            channel = new FileInputStream(file).getChannel();
        else
            channel = new EncryptedFileChannel(new FileInputStream(file).getChannel(),encKey);

        name = file.getName();
    }

    public synchronized int read(ByteBuffer byteBuffer) throws IOException {
        return channel.read(byteBuffer);
    }

    @Override
    public synchronized long size() throws IOException {
        return channel.size();
    }

    @Override
    public synchronized long position() throws IOException {
        return channel.position();
    }

    @Override
    public synchronized void position(long newPosition) throws IOException {
        channel.position(newPosition);
    }

    @Override
    public synchronized long transferTo(long position, long count, WritableByteChannel target) throws IOException {
        return channel.transferTo(position, count, target);
    }


    @Override
    public synchronized ByteBuffer map(long start, long size) throws IOException {
        // An encrypted channel is mapped through its own mapReadOnly instead of FileChannel.map;
        // the plain channel is mapped read-only directly.
        if(channel instanceof EncryptedFileChannel)
            return ((EncryptedFileChannel)channel).mapReadOnly(FileChannel.MapMode.READ_ONLY, start, size);
        else
            return channel.map(FileChannel.MapMode.READ_ONLY, start, size);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }

    public String toString() {
        return name;
    }

}
