/*
 * Base for writers that put event data into files through an encrypting or plain Writer and read
 * it back through a decrypting or plain InputStream, with subclasses supplying process and
 * writeData. The supplier passed in provides the key, which supplyValue caches and openWriter and
 * openReader call again when no key is given. scheduleWrite hands writeData to the shared executor
 * only when the instance is marked dirty or the file path differs from the one last scheduled.
 * Subclasses share the buffer, stream, offset and lock fields, and awaitClose lets a caller block
 * on closeFuture before reusing them.
 */
package com.jalvibex.library;

import com.jalvibex.library.contracts.common.Function;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.util.FastFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Future;

abstract class BufferedFileWriter {
    private static final String TAG = "l";

    private final Function<String> valueSupplier;

    protected volatile String filePath;

    protected final ByteBuffer buffer;
    protected OutputStream outputStream;

    protected long offset = 0;

    protected final Object lock = new Object();

    protected volatile boolean dirty = true;
    protected volatile Long timestamp;

    protected volatile String lastValue;

    /** The supplied value (the file key), cached until the next file is started. */
    protected volatile String cachedValue;

    protected volatile Future closeFuture;

    protected BufferedFileWriter(Function<String> valueSupplier) {
        this.valueSupplier = valueSupplier;

        // A four-byte buffer with its mark set at position 0, so a reset returns to the start.
        this.buffer = ByteBuffer.allocate(4);
        this.buffer.mark();
    }

    public void setTimestamp(long value) {
        this.timestamp = value;
    }

    public Long getTimestamp() {
        return this.timestamp;
    }

    public String getFilePath() { return this.filePath; }

    public abstract boolean process(final String value, final Long timestamp, boolean enableCaching, boolean isLogEvent);

    /**
     * The supplier is called lazily and its result is kept; if it returns null, the next call asks
     * it again.
     */
    protected String supplyValue() {
        if (cachedValue == null && valueSupplier != null) {
            cachedValue = valueSupplier.execute();
        }
        return cachedValue;
    }

    /**
     * True when no cutoff timestamp is set or when the frame's timestamp is at or before the
     * cutoff.
     */
    protected boolean isAfterTimestamp(Event frame) {
        if(timestamp == null) {
            return true;
        }

        return frame.timestamp <= timestamp;
    }

    /**
     * The field is cleared even when close fails, so later calls do nothing rather than closing
     * again.
     */
    protected void closeStream() {
        if(this.outputStream == null) {
            return;
        }

        try {
            this.outputStream.close();
        }
        catch (IOException e) {
            Logger.logError(TAG, "Failed to close the output stream", e);
        }
        this.outputStream = null;
    }

    /**
     * Blocks until the pending close finishes; its failure is logged under the caller's tag and
     * never rethrown.
     */
    protected void awaitClose(String tag) {
        Future future = closeFuture;
        if(future != null) {
            try {
                future.get();
            }
            catch (Exception e) {
                Logger.logError(tag, "mCloseFileFuture failed", e);
            }
        }
    }

    /**
     * Since dirty starts as true, the first call always submits; later calls submit only after
     * dirty is set again or the path changes, and otherwise return null.
     */
    protected Future scheduleWrite() {
        if(dirty || !ObjectUtils.objectsEqual(filePath, lastValue)) {
            lastValue = filePath;
            // The path is copied into a local so the task writes to the path seen now, even if
            // filePath changes before it runs.
            String path = filePath;
            Future result = JalvibexCore.getInstance().getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    writeData(path);
                }
            });

            dirty = false;

            return result;
        }

        return null;
    }

    protected abstract void writeData(String filePath);

    protected Writer openWriter(String filePath, String encryptionKey) {
        try {
            String effectiveKey = encryptionKey;

            if (StringUtils.isNullOrEmpty(effectiveKey)) {
                if (valueSupplier != null) {
                    effectiveKey = valueSupplier.execute();
                } else {
                    effectiveKey = null;
                }
            } else {
                effectiveKey = SdkBridge.getSessionId();
            }

            // If the encrypted writer can't be built, the error is logged and the code falls back
            // to a plain FileWriter.
            if (effectiveKey != null) {
                try {
                    return new BufferedWriter(new EncryptedWriter(filePath, effectiveKey));
                } catch (Exception e) {
                    Logger.logError(TAG, "Couldn't create encrypted file writer", e);
                }
            }

            return new BufferedWriter(new FileWriter(filePath));
        } catch (Throwable throwable) {
            // Any failure, checked or not, leaves the method unwrapped through sneakyThrow.
            throw sneakyThrow(throwable);
        }
    }

    protected InputStream openReader(String filePath, String encryptionKey) throws FileNotFoundException {
        String effectiveKey = encryptionKey;
        // Only null triggers the supplier here; when it yields no key either, the file is read
        // through a plain buffered stream.
        if (effectiveKey == null) {
            if (valueSupplier != null) {
                effectiveKey = valueSupplier.execute();
            }
        }

        if(effectiveKey != null) {
            return new DecryptingInputStream(new FileInputStream(filePath), effectiveKey);
        }

        return new BufferedInputStream(new FileInputStream(filePath));
    }

    protected void writeFileBytes(List<String> keysToClean, String sessionId, byte[] raw) {
        FastFileUtils.writeFile(keysToClean, sessionId, raw);
    }

    // Rethrows the original throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original checked throwable propagates as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(e) so the compiler
        // sees the method end.
        throw (T) thrown;
    }
}
