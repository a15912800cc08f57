/*
 * Writes capture data entries to a new file in a format-specific way chosen by subclasses. open()
 * creates the file, wraps it in a buffered stream and writes the descriptor's header before
 * marking the stream opened. The add methods then hand each entry to addEntryInternal, which
 * writes through getOutputStream(). flush() and close() push buffered bytes to disk and release
 * the streams. Every state change happens under the lock inherited from CaptureDataEntryStream,
 * while cheap unlocked checks of the volatile opened flag skip locking when the stream is closed.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntry;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

abstract class CaptureDataEntryOutputStream extends CaptureDataEntryStream {
    /**
     * Kept beside the buffered wrapper only so flush() can reach its file descriptor and sync it
     * to disk.
     */
    private volatile FileOutputStream fileStream;
    private volatile BufferedOutputStream bufferedStream;
    /**
     * Counts only entries whose addEntryInternal call returned true, across all add methods for
     * the stream's lifetime.
     */
    private int entriesWritten = 0;

    /**
     * Supplies the header written by open(); close() sets it to null once the streams have been
     * released.
     */
    private volatile CaptureDataEntryStreamDescriptor descriptor;

    protected CaptureDataEntryOutputStream(@NonNull String filePath, @NonNull CaptureDataEntryStreamDescriptor descriptor) {
        super(filePath);
        this.descriptor = descriptor;
    }

    protected CaptureDataEntryOutputStream(@NonNull File file, @NonNull CaptureDataEntryStreamDescriptor descriptor) {
        super(file);
        this.descriptor = descriptor;
    }

    @Nullable
    protected CaptureDataEntryStreamDescriptor getDescriptor() {
        return this.descriptor;
    }

    /**
     * Returns true at once if already open. The unlocked check avoids the lock, and the check is
     * repeated inside the lock because another thread may have opened the stream in between.
     */
    public boolean open() {
        if (opened) {
            return true;
        }

        synchronized (this.lock) {
            if (opened) {
                return true;
            }

            boolean fileJustCreated = false;

            try {
                // Create file but it must not exist
                if (this.file.createNewFile()) {
                    fileJustCreated = true;

                    final CaptureDataEntryStreamDescriptor descriptor = getDescriptor();

                    // Thrown inside the try so the catch logs it and the finally deletes the file
                    // that was just created.
                    if (descriptor == null) {
                        throw new RuntimeException("No descriptor set for output stream");
                    }

                    this.fileStream = new FileOutputStream(this.file);
                    this.bufferedStream = new BufferedOutputStream(this.fileStream);
                    // The header is written before opened is set, so a failure here leaves opened
                    // false and the new file is removed.
                    descriptor.writeHeader(this.bufferedStream);

                    opened = true;

                    return true;
                }
            } catch (Throwable t) {
                JalvibexLogger.e(
                        "JalvibexCaptureEntryOutputStream",
                        "Failed to open output stream",
                        t);

                opened = false;
            } finally {
                // Also runs when createNewFile returned false because the file already exists. In
                // that case there is nothing to close, the existing file is kept because
                // fileJustCreated is false, and open() returns false.
                if (!opened) {
                    closeStreams();

                    // We delete file only if we created it
                    if (fileJustCreated) {
                        FileUtils.deleteFile(this.file);
                    }
                }
            }

            return false;
        }
    }

    /**
     * If flush throws, the streams are still closed and opened is cleared by the finally block,
     * and the IOException then reaches the caller.
     */
    @Override
    public void close() throws IOException {
        if (!opened) {
            return;
        }

        synchronized (this.lock) {
            if (this.bufferedStream != null) {
                try {
                    this.bufferedStream.flush();
                } finally {
                    closeStreams();

                    opened = false;
                }

                this.descriptor = null;
            } else {
                opened = false;
            }
        }
    }

    /**
     * Works in two steps: buffered bytes go to the file stream, then getFD().sync() forces them to
     * the device. Failures in either step are logged rather than thrown.
     */
    public void flush() {
        if (!opened) {
            return;
        }

        synchronized (this.lock) {
            if (!opened) {
                return;
            }

            if (this.bufferedStream != null) {
                try {
                    this.bufferedStream.flush();
                } catch (Throwable t) {
                    JalvibexLogger.e(
                            "JalvibexCaptureEntryOutputStream",
                            "Failed to flush output stream",
                            t);
                }
            }

            if (this.fileStream != null) {
                try {
                    this.fileStream.getFD().sync();
                } catch (Throwable t) {
                    JalvibexLogger.e(
                            "JalvibexCaptureEntryOutputStream",
                            "Failed to sync file descriptor",
                            t);
                }
            }
        }
    }

    /**
     * A null entry or a closed stream gives false without taking the lock. opened is checked again
     * under the lock because close() may run concurrently.
     */
    public boolean addEntry(@Nullable JalvibexCaptureDataEntry entry) {
        if (!opened || this.bufferedStream == null || entry == null) {
            return false;
        }

        synchronized (this.lock) {
            if (!opened) {
                return false;
            }

            if (addEntryInternal(entry)) {
                this.entriesWritten++;
                return true;
            }
        }

        return false;
    }

    /**
     * Returns how many elements addEntryInternal accepted. For example, if three entries are given
     * and one write fails, it returns 2 and entriesWritten grows by 2.
     */
    public int addEntries(@Nullable JalvibexCaptureDataEntry[] entries) {
        if (!opened || this.bufferedStream == null || entries == null) {
            return 0;
        }

        synchronized (this.lock) {
            if (!opened) {
                return 0;
            }

            int entriesAddedCount = 0;

            for (JalvibexCaptureDataEntry entry : entries) {
                if (addEntryInternal(entry)) {
                    entriesAddedCount++;
                    this.entriesWritten++;
                }
            }

            return entriesAddedCount;
        }
    }

    /**
     * Same as the array overload, but takes a list of JalvibexCaptureDataEntryBase.
     */
    public int addEntries(@Nullable List<JalvibexCaptureDataEntryBase> entries) {
        if (!opened || this.bufferedStream == null || entries == null) {
            return 0;
        }

        synchronized (this.lock) {
            if (!opened) {
                return 0;
            }

            int entriesAddedCount = 0;

            for (JalvibexCaptureDataEntryBase entry : entries) {
                if (addEntryInternal(entry)) {
                    entriesAddedCount++;
                    this.entriesWritten++;
                }
            }

            return entriesAddedCount;
        }
    }

    /**
     * Null before open() succeeds and after close(). Subclasses write entry bytes here.
     */
    @Nullable
    protected OutputStream getOutputStream() {
        return this.bufferedStream;
    }

    protected int getEntriesWrittenCount() {
        return this.entriesWritten;
    }

    /**
     * Returns true only when the entry was written. It is always called while the lock is held and
     * the stream is open.
     */
    protected abstract boolean addEntryInternal(@NonNull JalvibexCaptureDataEntry entry);

    /**
     * Closing the BufferedOutputStream also closes the wrapped FileOutputStream. Both fields are
     * nulled even when close throws, so the stream cannot be written or closed twice.
     */
    private void closeStreams() {
        if (this.bufferedStream != null) {
            OutputStream streamToClose = this.bufferedStream;

            try {
                streamToClose.close();
            } catch (Throwable t) {
                JalvibexLogger.e(
                        "JalvibexCaptureEntryOutputStream",
                        "Failed to close output stream",
                        t);
            }

            this.bufferedStream = null;
            this.fileStream = null;
        }
    }
}
