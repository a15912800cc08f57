/*
 * Keeps a SQLite table, report_content, in capture_ref.db under the capture storage path, pairing
 * report keys with content hashes so callers can tell which hashes any report still uses. The
 * constructor opens the file, deletes it if SQLite reports corruption, recreates it when the
 * expected columns can't be queried, and limits the journal size. If any of that fails, database
 * stays null. Every public method checks for that null first and then returns nothing, false or an
 * empty set. SQLite errors are logged rather than thrown, so callers can't tell an empty result
 * from a failed one.
 */
package com.jalvibex.library;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import com.jalvibex.library.util.FastFileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ReferenceDatabase {
    private static final String TAG = "ReferenceDatabase";

    /**
     * Null when opening or initialising failed; it is set once in the constructor.
     */
    private final SQLiteDatabase database;

    /**
     * The same path is reused by recreate after it deletes the file.
     */
    private final File dbFile;

    /**
     * Returns the given hashes that no row references, using one placeholder per hash;
     * filterUnreferenced keeps the set non-empty and at most 500 entries. If the query fails,
     * no hash comes back as unreferenced.
     */
    private Set<String> filterUnreferencedBatch(final Set<String> hashes) {
        if (database == null) {
            return Collections.<String>emptySet();
        }

        // Build IN clause
        final StringBuilder sql = new StringBuilder(
                "SELECT DISTINCT content_hash FROM report_content WHERE content_hash IN ("
        );
        // Example: three hashes produce IN (?,?,?), bound in the set's iteration order.
        for (int i = 0; i < hashes.size(); i++) {
            if (i > 0) sql.append(',');
            sql.append('?');
        }
        sql.append(')');

        // Starts from every input hash and removes those the query returns, so only hashes with no
        // row remain.
        final Set<String> unreferenced = new HashSet<>(hashes);

        try (final Cursor c = database.rawQuery(sql.toString(), hashes.toArray(new String[0]))) {
            while (c.moveToNext()) {
                unreferenced.remove(c.getString(0));
            }
        }
        catch (final Throwable e) {
            JalvibexLog.logError(TAG, "Failed to query report_content table for unreferenced", e);
            return Collections.<String>emptySet();
        }

        return unreferenced;
    }

    /**
     * Creates the table keyed on the (report_id, content_hash) pair, so a report lists each hash
     * once, plus an index on content_hash for the hash lookups. Errors are logged, not rethrown,
     * so callers go on to set the version either way.
     */
    private void createTables(final SQLiteDatabase database) {
        try
        {
            database.execSQL(
                    "CREATE TABLE report_content (" +
                            "  report_id TEXT NOT NULL," +
                            "  content_hash TEXT NOT NULL," +
                            "  PRIMARY KEY (report_id, content_hash)" +
                            ")"
            );

            database.execSQL(
                    "CREATE INDEX idx_hash ON report_content(content_hash)"
            );
        }
        catch (final Throwable e) {
        JalvibexLog.logError(TAG, "Failed to create database structure", e);
        }
    }

    private void migrate(
            final SQLiteDatabase database,
            final int oldVersion,
            final int newVersion) {
    }

    /**
     * Compiles a query that names both expected columns under WHERE 0, so no rows come back. If
     * the table or a column is missing, SQLite raises an error and the check returns false.
     */
    private boolean isSchemaValid(final SQLiteDatabase db) {
        try {
            final Cursor cursor = db.rawQuery(
                    "SELECT report_id, content_hash FROM report_content WHERE 0",
                    null
            );
            if (cursor != null) {
                cursor.close();
            }
            return true;
        } catch (final Throwable e) {
            JalvibexLog.logError(TAG, "Reference DB schema validation failed", e);
            return false;
        }
    }

    private void closeQuietly(final SQLiteDatabase db) {
        try {
            db.close();
        } catch (final Throwable e) {
            JalvibexLog.logError(TAG, "Failed to close database", e);
        }
    }

    /**
     * Deletes the file, logging but otherwise ignoring a failed delete, then opens a fresh one,
     * creates the table and marks it version 1. If the open or setup throws, it closes any handle
     * and returns null.
     */
    private SQLiteDatabase recreate() {
        try {
            if (dbFile.exists()) {
                FastFileUtils.delete(dbFile);
            }
        }
        catch (final Throwable e) {
            JalvibexLog.logError(TAG, "Failed to delete invalid DB file", e);
        }

        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);

            createTables(db);
            db.setVersion(1);

            return db;
        }
        catch (final Throwable e) {
            JalvibexLog.logError(TAG, "Failed to recreate reference DB file", e);

            if (db != null) {
                closeQuietly(db);
            }

            return null;
        }
    }

    private void configurePragmas(final SQLiteDatabase database) {
        try (final Cursor ignored = database.rawQuery("PRAGMA journal_size_limit=1048576", null)) { // 1 MiB
            ignored.moveToFirst();
        } catch (final Throwable e) {
            JalvibexLog.logError(TAG, "Failed to configure capture_ref.db database pragmas", e);
        }
    }

    public boolean isAvailable() {
        return database != null;
    }

    public ReferenceDatabase() {
        super();

        final CaptureStorage storage = JalvibexCore.getInstance().getCaptureStorage();

        dbFile = new File(storage.getCapturePath(), "capture_ref.db");

        SQLiteDatabase db = null;

        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        }
        catch (final SQLiteDatabaseCorruptException e) {
            JalvibexLog.logError(TAG, "Database corrupt", e);
            try {
                if (dbFile.exists()) {
                    FastFileUtils.delete(dbFile);
                }
            }
            catch (final Throwable e2) {
                JalvibexLog.logError(TAG, "Failed to delete corrupt database file", e2);
            }
        }
        catch (final Throwable e) {
            JalvibexLog.logError(TAG, "Failed to open database", e);
        }

        if (db != null) {
            try {
                // The handle is closed before recreate deletes the file.
                if (!isSchemaValid(db)) {
                    JalvibexLog.logInfo(TAG, "Reference DB schema is invalid. Recreating DB file");
                    closeQuietly(db);
                    db = recreate();
                }

                if (db != null) {
                    int version = db.getVersion();
                    // A brand-new file has no table, so it fails the schema check and goes through
                    // recreate, which already sets version 1. This branch runs only for a file
                    // that has the table but reports version 0, where createTables' error on the
                    // existing table is logged.
                    if (version == 0) {
                        createTables(db);
                        db.setVersion(1);
                    } else if (version < 1) {
                        migrate(db, version, 1);
                        db.setVersion(1);
                    }
                }
            }
            catch (final Throwable e) {
                // Any failure here leaves the instance unavailable rather than holding a
                // half-initialised handle.
                JalvibexLog.logError(TAG, "Failed to initialize database", e);
                closeQuietly(db);
                db = null;
            }
        }

        if (db != null) {
            configurePragmas(db);
        }

        this.database = db;
    }

    /**
     * Adds one row per hash for reportKey inside one transaction, and CONFLICT_IGNORE skips pairs
     * already present. If any insert throws, setTransactionSuccessful is not reached and
     * endTransaction rolls back the whole batch.
     */
    public void insertHashes(
            final String reportKey,
            final Set<String> hashes
    ) {
        if (database == null) {
            return;
        }

        try {
            database.beginTransaction();
        }
        catch (final Throwable e) {
            JalvibexLog.logError(TAG, "Failed to insert into report_content table", e);
            return;
        }

        try {
            for (final String hash : hashes) {
                final ContentValues values = new ContentValues();
                values.put("report_id", reportKey);
                values.put("content_hash", hash);

                database.insertWithOnConflict(
                        "report_content",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_IGNORE
                );
            }
            database.setTransactionSuccessful();
        }
        catch (final Throwable e) {
            JalvibexLog.logError(TAG, "Failed to insert into report_content table", e);
        }
        finally {
            try {
                database.endTransaction();
            }
            catch (final Throwable e) {
                JalvibexLog.logError(TAG, "Failed to insert into report_content table", e);
            }
        }
    }

    /**
     * Returns the hashes recorded for reportKey; if the query fails mid-read, the hashes read so
     * far are returned.
     */
    public Set<String> getHashes(final String reportKey) {
        if (database == null) {
            return Collections.<String>emptySet();
        }

        final Set<String> hashes = new HashSet<>();

        try (final Cursor c = database.query(
                "report_content",
                new String[]{ "content_hash" },
                "report_id = ?",
                new String[]{ reportKey },
                null,
                null,
                null
        )) {
            while (c.moveToNext()) {
                hashes.add(c.getString(0));
            }
        }
        catch (final Throwable e) {
            JalvibexLog.logError(TAG, "Failed to query report_content table for hashes", e);
        }

        return hashes;
    }

    /**
     * Removes every row for reportKey, while the same hashes stay recorded under other reports.
     */
    public void deleteByReport(final String reportKey) {
        if (database == null) {
            return;
        }

        try {
            database.delete(
                    "report_content",
                    "report_id = ?",
                    new String[]{ reportKey }
            );
        }
        catch (final Throwable e) {
            JalvibexLog.logError(TAG, "Failed to delete report_content table", e);
        }
    }

    public void clear() {
        if (database == null) {
            return;
        }

        try {
            database.delete("report_content", null, null);
        }
        catch (final Throwable e) {
            JalvibexLog.logError(TAG, "Failed to delete report_content table", e);
        }
    }

    /**
     * Counts rows with this hash across all reports. A query failure returns false, the same as no
     * reference.
     */
    public boolean isReferenced(final String hash) {
        if (database == null) {
            return false;
        }

        try (final Cursor c = database.query(
                "report_content",
                new String[]{ "COUNT(*)" },
                "content_hash = ?",
                new String[]{ hash },
                null,
                null,
                null
        )) {
            c.moveToFirst();
            return c.getInt(0) > 0;
        } catch (final Throwable e) {
            JalvibexLog.logError(TAG, "Failed to query report_content table", e);

            return false;
        }
    }


    /**
     * Returns each report key with at least one row; if the query fails, the keys gathered so far
     * are returned.
     */
    public Set<String> getReportIds() {
        if (database == null) {
            return Collections.<String>emptySet();
        }

        final Set<String> reportIds = new HashSet<>();
        try (final Cursor c = database.rawQuery(
                "SELECT DISTINCT report_id FROM report_content",
                null
        )) {
            while (c.moveToNext()) {
                reportIds.add(c.getString(0));
            }
        }
        catch (final Throwable e) {
            JalvibexLog.logError(TAG, "Failed to query report_content table", e);
        }

        return reportIds;
    }

    /**
     * Returns each hash held by any report, with the partial result on a failed read.
     */
    public Set<String> getAllHashes() {
        if (database == null) {
            return Collections.<String>emptySet();
        }

        final Set<String> hashes = new HashSet<>();

        try (final Cursor c = database.rawQuery(
                "SELECT DISTINCT content_hash FROM report_content",
                null
        )) {
            while (c.moveToNext()) {
                hashes.add(c.getString(0));
            }
        }
        catch (Throwable e) {
            JalvibexLog.logError(TAG, "Failed to query report_content table", e);
        }

        return hashes;
    }

    /**
     * Removes the hash from every report at once.
     */
    public void deleteByHash(final String hash) {
        if (database == null) {
            return;
        }

        try {
            database.delete(
                    "report_content",
                    "content_hash = ?",
                    new String[]{ hash }
            );
        }
        catch (final Throwable e) {
            JalvibexLog.logError(TAG, "Failed to delete report_content entry", e);
        }
    }

    /**
     * Splits large inputs into batches of at most 500 bound parameters and unions the per-batch
     * results. Each hash lands in exactly one batch, so the union matches a single-query answer.
     * Example: 1200 hashes run three queries over 500, 500 and 200 of them.
     */
    public Set<String> filterUnreferenced(final Set<String> hashes) {
        if (database == null) {
            return Collections.<String>emptySet();
        }

        if (hashes.isEmpty()) {
            return new HashSet<>(); // mutable empty set
        }

        // maximum number of bound parameters per query
        final int SQLITE_MAX_PARAMS = 500;

        final List<String> list = new ArrayList<>(hashes);

        // Up to 500 hashes go through one query, using the original set.
        if (list.size() <= SQLITE_MAX_PARAMS) {
            return filterUnreferencedBatch(hashes);
        }

        // accumulate results from batches
        final Set<String> result = new HashSet<>();

        for (int from = 0; from < list.size(); from += SQLITE_MAX_PARAMS) {
            final int to = Math.min(from + SQLITE_MAX_PARAMS, list.size());

            result.addAll(filterUnreferencedBatch(new HashSet<>(list.subList(from, to))));
        }

        return result;
    }
}
