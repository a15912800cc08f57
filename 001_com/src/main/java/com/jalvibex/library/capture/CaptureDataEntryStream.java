/*
 * Base for capture entry file streams, holding the target file, a shared lock object and the
 * volatile opened flag that subclasses set and check.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;

import java.io.Closeable;
import java.io.File;

abstract class CaptureDataEntryStream implements Closeable {
    protected final Object lock = new Object();
    protected final File file;
    protected volatile boolean opened = false;

    protected CaptureDataEntryStream(@NonNull String filePath) {
        this(new File(filePath));
    }

    protected CaptureDataEntryStream(@NonNull File file) {
        this.file = file;
    }

    /**
     * Closes the stream if it is garbage-collected while still open.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        this.close();
    }

    public final boolean isOpen() {
        return this.opened;
    }
}
