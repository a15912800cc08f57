package com.jalvibex.library.shared.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.FileUtils;

import java.io.Closeable;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Base for a single SQLite file store. A failure to open or recreate the file never throws:
 * database is then left null and isActive() returns false. Exceptions from onCreate or onUpgrade
 * do propagate out of the constructor.
 */
public abstract class JalvibexDataBase implements Closeable {
    private static final String TAG = "JalvibexDataBase";

    protected final SQLiteDatabase database;

    protected JalvibexDataBase(@NonNull String databaseFolder, @NonNull String databaseName, int dbVersion) {
        this(databaseFolder, databaseName, dbVersion, false);
    }

    /**
     * @param enableMultiProcessMode true for databases shared across processes. Enables WAL
     *                               journaling and a cross-process file lock held while the
     *                               database is opened and its schema is set up.
     */
    protected JalvibexDataBase(@NonNull String databaseFolder, @NonNull String databaseName, int dbVersion, boolean enableMultiProcessMode) {
        SQLiteDatabase db;

        File dbFile = new File(databaseFolder, databaseName);

        try {
            File parent = dbFile.getParentFile();
            // A directory failure is only logged. The open below then fails and database stays
            // null.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                JalvibexLogger.w(TAG, "Failed to create database directory");
            }
        } catch (Exception e) {
            JalvibexLogger.e(TAG, "Failed to create database directory", e);
        }

        // FileChannel.lock() blocks until any other process holding the lock file releases it. If
        // the lock cannot be taken, null comes back and setup runs without cross-process
        // exclusion.
        CrossProcessLock lock = enableMultiProcessMode ? CrossProcessLock.open(dbFile.getPath() + ".lock") : null;

        try {
            db = null;
            try {
                db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Failed to open/create database", t);
            }

            // Only a database at the current version is validated; older ones go through onUpgrade
            if (db != null && db.getVersion() == dbVersion && !validateSchema(db)) {
                JalvibexLogger.w(TAG, "Invalid database schema detected, recreating database");
                try {
                    db.close();
                } catch (Throwable t) {
                    JalvibexLogger.e(TAG, "Failed to close invalid database", t);
                }
                // May return null, which skips setup and leaves database null.
                db = recreateDatabase(dbFile);
            }

            if (db != null) {
                // A file whose version is above dbVersion matches neither branch below, skips
                // validation and is used unchanged.
                int version = db.getVersion();
                // SQLite's user_version starts at 0, so 0 marks a fresh file. The version is
                // stamped only after onCreate returns; if onCreate throws, the next open runs it
                // again.
                if (version == 0) {
                    onCreate(db);
                    db.setVersion(dbVersion);
                } else if (version < dbVersion) {
                    onUpgrade(db, version, dbVersion);
                    db.setVersion(dbVersion);
                }

                // Still under the lock, so the journal mode and size limit are set before the lock
                // is freed.
                configure(db, enableMultiProcessMode);
            }
        } finally {
            // Released in finally so an exception from onCreate or onUpgrade does not leave other
            // processes blocked.
            if (lock != null) {
                lock.release();
            }
        }

        this.database = db;
    }

    /**
     * Tunes PRAGMAs on the freshly opened database. In multi-process mode WAL journaling is
     * enabled; a capped journal size bounds on-disk growth.
     */
    private void configure(SQLiteDatabase db, boolean enableMultiProcessMode) {
        if (enableMultiProcessMode) {
            try {
                if (!db.enableWriteAheadLogging()) {
                    JalvibexLogger.w(TAG, "Failed to enable WAL journal mode");
                }
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Failed to enable WAL journal mode", t);
            }
        }

        // 1024 * 1024 = 1,048,576 bytes (1 MiB). The query runs only for its side effect, and the
        // cursor is stepped once to execute it and then closed.
        try {
            // Bound the WAL side file. PRAGMA journal_size_limit applies to both journal and WAL.
            Cursor cursor = db.rawQuery("PRAGMA journal_size_limit=" + (1024 * 1024), null);
            if (cursor != null) {
                try {
                    cursor.moveToFirst();
                } finally {
                    cursor.close();
                }
            }
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to configure database pragmas", t);
        }
    }

    /**
     * Moves an invalid database aside and opens a fresh one in its place.
     */
    private SQLiteDatabase recreateDatabase(File dbFile) {
        // Move the invalid file aside first; delete it only if the rename fails.
        File trash = new File(dbFile.getPath() + ".trash");
        try {
            if (!dbFile.renameTo(trash)) {
                if (!FileUtils.deleteFile(dbFile)) {
                    JalvibexLogger.w(TAG, "Failed to delete invalid database file");
                }
            }
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Exception while removing invalid database file", t);
        }

        // Clean up associated journal/WAL files
        deleteDatabaseFiles(dbFile);

        // The -journal, -wal and -shm files were removed above so they are not applied to the new
        // empty file.
        try {
            return SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to recreate database", t);
        } finally {
            // The moved-aside copy is deleted whether or not the reopen succeeds, so its data is
            // never kept.
            FileUtils.deleteFile(trash);
        }

        return null;
    }

    /**
     * SQLite side files: rollback journal, write-ahead log and its shared-memory index.
     */
    private static void deleteDatabaseFiles(File dbFile) {
        String path = dbFile.getPath();
        FileUtils.deleteFile(path + "-journal");
        FileUtils.deleteFile(path + "-wal");
        FileUtils.deleteFile(path + "-shm");
    }

    /**
     * Closes database handle.
     */
    @Override
    public void close() {
        if (database != null) {
            try {
                database.close();
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Failed to close database", t);
            }
        }
    }

    public boolean isActive() {
        return database != null && database.isOpen();
    }

    /**
     * Called only when the stored version equals dbVersion. Returning false discards the file and
     * all its rows.
     */
    protected abstract boolean validateSchema(@NonNull SQLiteDatabase db);

    protected abstract void onCreate(@NonNull SQLiteDatabase db);

    /**
     * Called with oldVersion from 1 to newVersion - 1. The new version is stamped after it
     * returns; the default does nothing.
     */
    protected void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A cross-process exclusive file lock backed by a dedicated lock file. Held while a shared
     * SQLite database is opened and its schema is created or upgraded.
     */
    private static final class CrossProcessLock {
        private final RandomAccessFile file;
        private final FileLock lock;

        private CrossProcessLock(RandomAccessFile file, FileLock lock) {
            this.file = file;
            this.lock = lock;
        }

        /**
         * Returns null on any failure, after releasing whatever was already acquired.
         */
        static CrossProcessLock open(String lockFilePath) {
            RandomAccessFile raf = null;
            FileLock lock = null;

            try {
                raf = new RandomAccessFile(lockFilePath, "rw");
                lock = raf.getChannel().lock();

                return new CrossProcessLock(raf, lock);
            } catch (Throwable t) {
                JalvibexLogger.w(TAG, "Cross-process DB lock unavailable: " + t);

                if (lock != null) {
                    try {
                        lock.release();
                    } catch (Throwable ignored) {
                    }
                }

                if (raf != null) {
                    try {
                        raf.close();
                    } catch (Throwable ignored) {
                    }
                }
            }

            return null;
        }

        void release() {
            if (lock != null) {
                try {
                    lock.release();
                } catch (Throwable t) {
                    JalvibexLogger.e(TAG, "Failed to release cross-process DB lock", t);
                }
            }

            if (file != null) {
                try {
                    file.close();
                } catch (Throwable t) {
                    JalvibexLogger.e(TAG, "Failed to close cross-process DB lock file", t);
                }
            }
        }
    }
}
