/*
 * Captures the library's own log messages into JSON files on disk and can merge them into one
 * export file. A listener on the logger turns each message into a pooled LogEvent and queues it. A
 * single low-priority background thread, started on demand, takes the events and writes them as
 * comma-separated JSON objects into numbered files inside a folder named after the event's
 * generation. A generation is a timestamp kept in preferences. When the thread meets a new one, it
 * opens a fresh folder and deletes the older numeric folders. Exporting queues a flush marker,
 * waits for the thread to flush and pause, and then joins all files into one JSON document before
 * releasing the thread.
 */
package com.jalvibex.library.capture;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.options.LogLevel;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.serialization.json.JalvibexJsonSerializer;
import com.jalvibex.library.shared.serialization.json.JsonSerializable;
import com.jalvibex.library.shared.serialization.json.JsonSerializer;
import com.jalvibex.library.shared.util.FileUtils;
import com.jalvibex.library.shared.util.FilenameUtils;
import com.jalvibex.library.shared.util.IOUtils;
import com.jalvibex.library.shared.util.StringUtils;
import com.jalvibex.library.shared.util.TimeUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

final class CaptureInternalLogs {

    /**
     * Maximum number of recycled LogEvent instances kept in the free list; events recycled beyond
     * this are not pooled and are left to garbage collection.
     */
    private static final int EVENT_POOL_SIZE_LIMIT = 5;
    /**
     * Together with the next constant this caps a generation at 3 files of 500 events, so 1500
     * events; the thread discards any further events of that generation.
     */
    private static final int MAX_EVENTS_PER_FILE = 500;
    private static final int MAX_FILES_PER_GENERATION = 3;
    /**
     * Both sides use this timeout: exportLogs waits this long for the flush, and the logging
     * thread waits this long to be released; after it expires each side carries on regardless.
     */
    private static final int FLUSH_TIMEOUT_SECONDS = 10;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object.
     */
    private static volatile CaptureInternalLogs instance = null;

    /**
     * Unbounded LinkedBlockingQueue with capacity Integer.MAX_VALUE, so offer fails only when that
     * many events are already pending.
     */
    private final BlockingQueue<LogEvent> eventQueue = new LinkedBlockingQueue<>();

    private volatile Thread loggingThread = null;

    /**
     * Counters for the logging thread: eventsInFile counts the objects written to the open file,
     * and fileNumber is that file's 1-based index within the current generation.
     */
    private volatile int eventsInFile = 0;
    /**
     * Stamped onto every new event; switchGeneration writes it from any thread and onLogMessage
     * reads it from any thread.
     */
    private volatile long generation = 0;
    private int fileNumber = 0;

    /**
     * Restores the persisted generation, so events logged after a restart carry the stored stamp
     * instead of a new one.
     */
    private CaptureInternalLogs() {
        JalvibexLogger.setListener(this::onLogMessage);

        generation = loadLastGeneration();
    }

    @NonNull
    public static CaptureInternalLogs getInstance() {
        // The unsynchronized check skips the lock once the instance exists; the check inside the
        // lock stops two racing callers from both constructing it.
        if (instance == null) {
            synchronized (CaptureInternalLogs.class) {
                if (instance == null) {
                    instance = new CaptureInternalLogs();
                }
            }
        }

        return instance;
    }

    /**
     * Synchronized and rechecks liveness, so concurrent callers start at most one thread; a thread
     * that is no longer alive is replaced by a new one.
     */
    private synchronized void startLoggingThread() {
        if (this.loggingThread != null && this.loggingThread.isAlive()) {
            return;
        }
        this.loggingThread = new Thread(this::runEventLoop, "BGSIntLogs");
        // Priority 2 is below Thread.NORM_PRIORITY (5), so log writing yields to ordinary work.
        this.loggingThread.setPriority(2);
        this.loggingThread.start();
    }

    /**
     * Runs on whichever thread logs and only enqueues, leaving all file I/O to the logging thread;
     * the level argument is not copied into the event.
     */
    private void onLogMessage(LogLevel priority, String tag, String message, Throwable exception) {
        final var event = LogEvent.obtain();
        event.generation = generation;
        event.timestamp = TimeUtils.monotonicWallTimeMillis();
        event.tag = tag;
        event.message = message;
        event.exception = exception;

        // A rejected event goes straight back to the pool and its message is lost.
        if (!this.eventQueue.offer(event)) {
            event.recycle();
            return;
        }

        // Cheap unsynchronized check; startLoggingThread repeats it under the lock.
        if (loggingThread == null || !loggingThread.isAlive()) {
            startLoggingThread();
        }
    }

    /**
     * Body of the single logging thread; the open serializer, the generation of the open folder
     * and the limit flag are local to this loop. Flush markers are handled before the generation
     * check, so they never open a file. After any error the serializer is closed and dropped, and
     * the next data event reopens file 1 of its generation.
     */
    private void runEventLoop() {
        LogEvent event = null;
        boolean isFileLimitReached = false;
        // -1 matches no real generation, so the first data event always goes through the open
        // branch.
        long currentGeneration = -1L;
        JalvibexJsonSerializer serializer = null;

        while (true) {
            try {
                event = eventQueue.take();
                if (event == null) {
                    break;
                }

                // Flush markers come from exportLogs and carry latches instead of log data; they
                // are recycled here and never written.
                if (event.flushLatch != null) {
                    handleFlushEvent(serializer, event);
                    event.recycle();
                    continue;
                }

                // A generation change, or a serializer dropped after an earlier error or failed
                // open, restarts at file 1 of the event's folder.
                if (event.generation != currentGeneration || serializer == null) {
                    this.fileNumber = 0;

                    if (serializer != null) {
                        try {
                            serializer.close();
                        } catch (Throwable ignored) {}
                        serializer = null;
                    }

                    // Keeps only the new folder and the one just written to; on the first event
                    // after the thread starts, currentGeneration is -1, so every other numeric
                    // folder is removed.
                    deleteStaleGenerations(event.generation, currentGeneration);
                    // If opening fails the serializer stays null, so this branch runs again and
                    // retries the open on the next event.
                    serializer = openSerializer(event.generation, 1);
                    this.eventsInFile = 0;
                    this.fileNumber = 1;
                    currentGeneration = event.generation;
                    isFileLimitReached = false;
                }

                if (serializer != null) {
                    if (!isFileLimitReached) {
                        // Post-increment makes prev the count before this event, so a comma is
                        // written only when the file already holds an object; for example, the
                        // first event sees prev 0 and gets none, which keeps each file a bare list
                        // that exportToFile can wrap.
                        final var prev = this.eventsInFile++;
                        if (prev > 0) {
                            serializer.putComma();
                        }

                        serializer.serialize(event);

                        // After the 500th event in file 1 or 2 the next file is opened; after the
                        // 500th event in file 3 writing stops for this generation.
                        if (this.eventsInFile >= MAX_EVENTS_PER_FILE) {
                            if (this.fileNumber < MAX_FILES_PER_GENERATION) {
                                try {
                                    serializer.close();
                                } catch (Throwable ignored) {}

                                // Pre-increment moves the number forward before the open, for
                                // example from 1 to 2, and the new file starts with a count of 0.
                                serializer = openSerializer(currentGeneration, ++this.fileNumber);
                                this.eventsInFile = 0;

                                if (serializer == null) {
                                    isFileLimitReached = true;
                                }
                            } else {
                                isFileLimitReached = true;
                            }
                        }
                    }
                }
            } catch (Throwable t) {
                // Closing and nulling the serializer makes the next data event reopen a file
                // through the branch above.
                if (serializer != null) {
                    try {
                        serializer.close();
                    } catch (Throwable ignored) {}
                    serializer = null;
                }

                if (event == null) {
                    continue;
                }
            }

            event.recycle();
        }

        if (event != null) {
            event.recycle();
        }
    }

    /**
     * Builds the path as logs folder, then generation, then the data file name for fileNumber,
     * creating the generation folder on the way. Returns null if either path is empty, the folder
     * cannot be created or the file cannot be opened, and the loop treats null as having no file
     * to write to.
     */
    private JalvibexJsonSerializer openSerializer(final long generation, final int fileNumber) {
        final var genPath = FilenameUtils.concat(
                CaptureFileStorage.getInstance().getLogsFolderPath(),
                String.valueOf(generation)
        );
        if (StringUtils.isNullOrEmpty(genPath)) {
            return null;
        }

        if (!FileUtils.createFolders(genPath, false).isSuccessful()) {
            return null;
        }

        final var filePath = FilenameUtils.concat(
                genPath,
                CaptureFileStorage.getDataFileName(fileNumber)
        );

        if (StringUtils.isNullOrEmpty(filePath)) {
            return null;
        }

        final var outputStream = openBufferedOutputStream(filePath, false);
        if (outputStream != null) {
            return new JalvibexJsonSerializer(outputStream);
        }

        return null;
    }

    /**
     * Writes a single document {"version":2,"events":[...]} by copying the raw bytes of every
     * non-empty data file, going through generations and files in the order the FileUtils sorting
     * helpers return them and joining them with commas. Each file is read fully into memory before
     * anything is written, so a file that fails to read is skipped without leaving a stray comma.
     * Any error on the output side returns false.
     */
    private boolean exportToFile(final String filePath) {
        final var file = new File(filePath);

        // If the open fails the resource is null, the first write throws, and the catch below
        // turns that into false.
        try (final var outputStream = openBufferedOutputStream(file, false)) {

            outputStream.write("{\"version\":2,\"events\":[".getBytes(StandardCharsets.UTF_8));

            final var logsPath = CaptureFileStorage.getInstance().getLogsFolderPath();
            final var generations = FileUtils.getSortedSubFoldersFromPath(new File(logsPath), true);
            if (generations != null) {
                boolean isPrevFilePrinted = false;
                for (final var genDir : generations) {
                    final File[] files = FileUtils.getSortedFilesFromPath(genDir, true);
                    if (files == null) {
                        continue;
                    }

                    for (final var logFile : files) {
                        if (logFile.isFile() && logFile.getName().endsWith(CaptureConstants.DATA_FILE_EXTENSION) && logFile.length() != 0) {
                            try (final var inputStream = new FileInputStream(logFile)) {
                                final var content = new ByteArrayOutputStream();
                                IOUtils.copy(inputStream, content);

                                if (isPrevFilePrinted) {
                                    outputStream.write(',');
                                }

                                content.writeTo(outputStream);

                                isPrevFilePrinted = true;
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            }

            outputStream.write("]}".getBytes(StandardCharsets.UTF_8));
            outputStream.flush();

            return true;
        } catch (Throwable ignored) {}

        return false;
    }

    private static BufferedOutputStream openBufferedOutputStream(
            final String filePath,
            final boolean createAlways
    ) {
        return openBufferedOutputStream(new File(filePath), createAlways);
    }

    private static BufferedOutputStream openBufferedOutputStream(
            final File file,
            final boolean createAlways
    ) {
        // Any failure to open is reported as a null return rather than an exception.
        try {
            return new BufferedOutputStream(FileUtils.openOutputStream(file, createAlways));
        } catch (Throwable unused) {
            return null;
        }
    }

    /**
     * Deletes each subfolder of the logs folder whose name parses as a long and matches neither
     * given generation; folders with non-numeric names are left alone, and a failed delete is only
     * logged.
     */
    private void deleteStaleGenerations(final long currentGeneration, final long prevGeneration) {
        final var parent = new File(CaptureFileStorage.getInstance().getLogsFolderPath());
        if (!parent.exists() || !parent.isDirectory()) {
            return;
        }

        final var dirs = parent.listFiles(File::isDirectory);
        if (dirs == null) {
            return;
        }

        for (final var dir : dirs) {
            final long gen;
            try {
                gen = Long.parseLong(dir.getName());
            } catch (Throwable ignored) {
                continue;
            }

            if (gen != currentGeneration && gen != prevGeneration) {
                try {
                    FileUtils.deleteDirectory(dir);
                } catch (IOException e) {
                    JalvibexLogger.e("JalvibexCaptureAggregatorLogs",
                            "Failed to delete old log generation directory: " + dir.getPath(), e);
                }
            }
        }
    }

    /**
     * Runs on the logging thread. It flushes the buffered bytes of the open file so that
     * exportToFile sees them, signals the waiting exporter, and then blocks until the exporter
     * counts down continueLatch or 10 seconds pass, so no new events are written while the files
     * are being copied within that window.
     */
    private static void handleFlushEvent(
            final JalvibexJsonSerializer serializer,
            final LogEvent logEvent
    ) {
        if (logEvent.flushLatch == null) {
            return;
        }

        if (serializer != null) {
            try {
                serializer.flushStream();
            } catch (Throwable ignored) {}
        }

        logEvent.flushLatch.countDown();

        if (logEvent.continueLatch != null) {
            try {
                logEvent.continueLatch.await(FLUSH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * A stored 0 means no generation has been saved yet, so a fresh timestamp is created and
     * saved, and later starts reuse it.
     */
    private static long loadLastGeneration() {
        var result = CapturePreferences.getInstance().getLastInternalLogsGeneration();
        if (result == 0L) {
            result = TimeUtils.monotonicWallTimeMillis();
            saveLastGeneration(result);
        }

        return result;
    }

    private static void saveLastGeneration(final long generation) {
        CapturePreferences.getInstance().setLastInternalLogsGeneration(generation);
    }

    // API methods

    public boolean exportLogs(@NonNull final String filePath) {
        // Blocks the caller for up to 10 seconds while the logging thread flushes, then copies the
        // files while that thread waits. continueLatch is counted down in finally so the thread is
        // released even if the export throws. If the wait times out, the export still runs over
        // whatever has been written so far.
        final var event = LogEvent.obtain();
        final var flushLatch = new CountDownLatch(1);
        final var continueLatch = new CountDownLatch(1);
        event.flushLatch = flushLatch;
        event.continueLatch = continueLatch;

        if (!eventQueue.offer(event)) {
            event.recycle();
            return false;
        }

        if (loggingThread == null || !loggingThread.isAlive()) {
            synchronized (this) {
                startLoggingThread();
            }
        }

        try {
            flushLatch.await(FLUSH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Throwable ignored) {}

        try {
            return exportToFile(filePath);
        } finally {
            continueLatch.countDown();
        }
    }

    /**
     * Only changes the stamp given to new events; events already queued keep their old generation.
     * The logging thread reacts when it takes the first event with the new stamp: it closes the
     * old file and prunes older folders.
     */
    public void switchGeneration() {
        final long now = TimeUtils.monotonicWallTimeMillis();
        generation = now;

        saveLastGeneration(now);
    }

    /**
     * Mutable event reused through a static singly linked free list that the LogEvent class lock
     * guards; once recycle has been called, the caller must not touch the event again.
     */
    private static final class LogEvent implements JsonSerializable {
        private static LogEvent pool = null;
        private static int poolSize = 0;

        private LogEvent nextInPool = null;

        public long generation = 0;
        public long timestamp = 0;
        public String tag = null;
        public String message = null;
        @Nullable public Throwable exception = null;
        @Nullable public CountDownLatch flushLatch = null;
        public CountDownLatch continueLatch = null;

        LogEvent() {
        }

        /**
         * Pops the head of the free list, or allocates a new event when the list is empty.
         */
        static LogEvent obtain() {
            synchronized (LogEvent.class) {
                final var event = pool;
                if (event != null) {
                    pool = event.nextInPool;
                    event.nextInPool = null;
                    poolSize--;

                    return event;
                }
            }

            return new LogEvent();
        }

        /**
         * Writes a throwable as one JSON string laid out like a printed stack trace: its toString,
         * a line beginning "\n\tat " for each frame, then each suppressed throwable and the cause,
         * handled recursively. Only the outermost call (level 0) opens and closes the string, so
         * nested calls add to the same value.
         */
        private static void serializeThrowable(
                @NonNull final Throwable ex,
                final JsonSerializer ser,
                final int level
        ) {
            if (level == 0) {
                ser.startStringValue();
            }

            String str = ex.toString();
            ser.putStringValuePart(str);
            final var stElements = ex.getStackTrace();
            for (StackTraceElement stElement : stElements) {
                str = stElement.toString();
                ser.putStringValuePart("\n\tat ");
                ser.putStringValuePart(str);
            }

            final var suppressed = ex.getSuppressed();
            for (Throwable exSupp : suppressed) {
                ser.putStringValuePart("\n\nSuppressed: ");
                serializeThrowable(exSupp, ser, level + 1);
            }

            final var exCause = ex.getCause();
            if (exCause != null) {
                ser.putStringValuePart("\n\nCaused by: ");
                serializeThrowable(exCause, ser, level + 1);
            }

            if (level == 0) {
                ser.endStringValue();
            }
        }

        public void recycle() {
            // Reset all fields before putting this event to event pool
            this.generation = 0;
            this.timestamp = 0;
            this.tag = null;
            this.message = null;
            this.exception = null;
            this.flushLatch = null;
            this.continueLatch = null;

            // Fields are cleared before pooling so that a pooled event holds no message, throwable
            // or latch; once the pool holds 5 events, this instance is not added.
            synchronized (LogEvent.class) {
                if (LogEvent.poolSize >= EVENT_POOL_SIZE_LIMIT) {
                    return;
                }

                this.nextInPool = LogEvent.pool;
                LogEvent.pool = this;
                LogEvent.poolSize++;
            }
        }

        // JsonSerializable

        @Override
        public void serialize(@NonNull final JsonSerializer serializer) {
            // The exception entry is built by hand (comma, key, colon) because serializeThrowable
            // streams its value in pieces rather than passing one finished string.
            serializer.startObject();

            serializer.putKeyValue("timestamp", this.timestamp, false);
            serializer.putKeyValue("tag", this.tag, true);
            serializer.putKeyValue("message", this.message, true);
            if (this.exception != null) {
                serializer.putComma();
                serializer.putRawValue("exception");
                serializer.putColon();
                serializeThrowable(this.exception, serializer, 0);
            }

            serializer.endObject();
        }
    }
}
