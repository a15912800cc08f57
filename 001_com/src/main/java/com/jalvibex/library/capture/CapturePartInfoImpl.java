/*
 * Describes one capture part: its generation, part number, start and end timestamps and a
 * truncation flag, plus the meta file path that storage derives from the generation and number.
 * The description converts to and from a fixed 29-byte record: bytes 0-7 hold the generation, 8-11
 * the number, 12-19 the start, 20-27 the end, and bit 0 of byte 28 the truncation flag. The meta
 * file's last-modified time also serves as a stored end time: updateMetaFileTimestamp writes it,
 * and fillEndTimestampFromMetaFile reads it back.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.capture.JalvibexCapturePartInfo;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.NumberUtils;

import java.io.File;
import java.io.InputStream;

final class CapturePartInfoImpl implements JalvibexCapturePartInfo {
    private static final long serialVersionUID = 1L;

    private final long generation;
    private final int number;
    private final long startTimestamp;
    /**
     * 0 means the part has not ended yet; setEndTimestamp fills it only once.
     */
    private long endTimestamp;
    private volatile boolean dataTruncated;
    private final File metaFile;

    public CapturePartInfoImpl(
            final long generation,
            final int number,
            final long startTimestamp
    ) {
        // An end timestamp of 0 marks the part as still open.
        this(generation, number, startTimestamp, 0L);
    }

    public CapturePartInfoImpl(
            final long generation,
            final int number,
            final long startTimestamp,
            final long endTimestamp
    ) {
        this(generation, number, startTimestamp, endTimestamp, false);
    }

    CapturePartInfoImpl(
            final long generation,
            final int number,
            final long startTimestamp,
            final long endTimestamp,
            final boolean isDataTruncated
    ) {
        this.generation = generation;
        this.number = number;
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.dataTruncated = isDataTruncated;
        this.metaFile = new File(CaptureFileStorage.getInstance().getPartMetaFileFullPath(generation, number));
    }

    /**
     * Copies the values from any implementation, but the truncation flag carries over only from
     * another CapturePartInfoImpl (any other type gives false), and the meta file path is computed
     * again instead of being copied.
     */
    public CapturePartInfoImpl(@NonNull final JalvibexCapturePartInfo part) {
        this.generation = part.getGeneration();
        this.number = part.getNumber();
        this.startTimestamp = part.getStartTimestamp();
        this.endTimestamp = part.getEndTimestamp();
        this.dataTruncated = part instanceof CapturePartInfoImpl &&
                ((CapturePartInfoImpl) part).dataTruncated;
        this.metaFile = new File(CaptureFileStorage.getInstance().getPartMetaFileFullPath(this.generation, this.number));
    }

    @Nullable
    public static CapturePartInfoImpl fromByteArray(@Nullable byte[] data) {
        // Accepts exactly the 29 bytes that toByteArray produces; any other length returns null.
        if (data == null || data.length != 29) {
            return null;
        }

        final long generation = NumberUtils.bytesToLong(data, 0);
        final int number = NumberUtils.bytesToInt(data, 8);
        final long startTimestamp = NumberUtils.bytesToLong(data, 12);
        final long endTimestamp = NumberUtils.bytesToLong(data, 20);
        final boolean isDataTruncated = (data[28] & 1) != 0;

        return new CapturePartInfoImpl(
                generation, number, startTimestamp, endTimestamp, isDataTruncated
        );
    }

    @Nullable
    public static CapturePartInfoImpl fromStream(@Nullable InputStream stream) {
        if (stream == null) {
            return null;
        }

        try {
            byte[] data = new byte[29];
            // One read call must return all 29 bytes; a short read returns null even if more bytes
            // would follow.
            if (stream.read(data, 0, data.length) != data.length) {
                return null;
            }
            return fromByteArray(data);
        } catch (Throwable ex) {
            JalvibexLogger.e("CapturePartInfoImpl", "Failed to read part meta data", ex);
        }

        return null;
    }

    // API methods

    @Override
    public long getGeneration() {
        return this.generation;
    }

    @Override
    public int getNumber() {
        return this.number;
    }

    @Override
    public long getStartTimestamp() {
        return this.startTimestamp;
    }

    @Override
    public long getEndTimestamp() {
        return this.endTimestamp;
    }

    @Override
    public void setEndTimestamp(long endTimestamp) {
        // Set once and never earlier than the start: the call is ignored if an end is already set
        // or the value comes before the start. For example, with a start of 1000, 900 is rejected
        // and 1000 is accepted.
        if (this.endTimestamp != 0 || endTimestamp < this.startTimestamp) {
            return;
        }

        this.endTimestamp = endTimestamp;
    }

    @Override
    public long getDuration() {
        // Gives 0 for an open part (end 0) and when the end equals the start.
        return this.endTimestamp > this.startTimestamp ? this.endTimestamp - this.startTimestamp : 0;
    }

    @Override
    @NonNull
    public byte[] toByteArray() {
        byte data[] = new byte[29];

        NumberUtils.longToBytes(this.generation, data, 0);
        NumberUtils.intToBytes(this.number, data, 8);
        NumberUtils.longToBytes(this.startTimestamp, data, 12);
        NumberUtils.longToBytes(this.endTimestamp, data, 20);
        data[28] = (byte)(this.dataTruncated ? 1 : 0);

        return data;
    }

    boolean isDataTruncated() {
        return this.dataTruncated;
    }

    void setDataTruncated(boolean truncated) {
        this.dataTruncated = truncated;
    }

    public File getPartMetaFile() {
        return this.metaFile;
    }

    /**
     * Failures are ignored, including a false result from setLastModified.
     */
    public void updateMetaFileTimestamp(final long timestamp) {
        if (this.metaFile == null) {
            return;
        }

        try {
            this.metaFile.setLastModified(timestamp);
        } catch (Throwable ignored) {}
    }

    /**
     * Uses the meta file's last-modified time when it is later than the start, and the default
     * otherwise; a missing file reports 0 and so falls back to the default. It returns the chosen
     * value even when setEndTimestamp ignores it because an end was already set. For example, with
     * a start of 1000, a file time of 1500 returns 1500.
     */
    public long fillEndTimestampFromMetaFile(final long defaultTimestamp) {
        if (this.metaFile != null) {
            try {
                final long lastModified = this.metaFile.lastModified();
                if (lastModified > this.startTimestamp) {
                    setEndTimestamp(lastModified);
                    return lastModified;
                }
            } catch (Throwable ignored) {}
        }

        setEndTimestamp(defaultTimestamp);
        return defaultTimestamp;
    }
}
