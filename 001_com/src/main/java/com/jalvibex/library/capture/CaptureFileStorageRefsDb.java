/*
 * Keeps a SQLite table that links snapshot ids to content hashes, so callers can tell which stored
 * content some snapshot still refers to. Each row holds one snapshot/hash pair under a composite
 * primary key, with a second index on the hash alone. Each query and update method first checks
 * that the inherited database field is set and open; if not, it does nothing or returns an empty
 * set or false. Failures are caught and logged rather than thrown. filterUnreferenced splits large
 * inputs into chunks and hands each to filterUnreferencedBatch, which returns the hashes that
 * appear in no row.
 */
package com.jalvibex.library.capture;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.storage.JalvibexDataBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class CaptureFileStorageRefsDb extends JalvibexDataBase
{
    private static final String TAG = "CaptureFileStorageRefsDb";
    private static final String SNAPSHOT_CONTENT_TABLE_NAME = "snapshot_content";
    private static final String SNAPSHOT_CONTENT_COLUMN_SNAPSHOT_ID = "snapshot_id";
    private static final String SNAPSHOT_CONTENT_COLUMN_CONTENT_HASH = "content_hash";
    private static final String IDX_HASH_NAME = "idx_hash";
    /**
     * Caps how many hashes, and so how many bound placeholders, go into one IN query; for example
     * 1200 hashes run as chunks of 500, 500 and 200.
     */
    private static final int SQL_CHUNK_SIZE = 500;
    private static final String DATABASE_NAME = "snapshots_ref.db";

    public CaptureFileStorageRefsDb(@NonNull String databaseFolder)
    {
        // Schema version 1 is passed to the base class; onUpgrade is empty, so no migration runs
        // between versions.
        super(databaseFolder, DATABASE_NAME, 1);
    }

    @Override
    protected boolean validateSchema(@NonNull SQLiteDatabase db)
    {
        // LIMIT 0 reads no rows, but the statement fails to compile if the table or either column
        // is missing. Reaching the body therefore means both columns exist, and any exception maps
        // to false.
        try (Cursor cursor = db.rawQuery("SELECT " +
                SNAPSHOT_CONTENT_COLUMN_SNAPSHOT_ID + ", " +
                SNAPSHOT_CONTENT_COLUMN_CONTENT_HASH + " FROM " + SNAPSHOT_CONTENT_TABLE_NAME +
                " LIMIT 0", null))
        {
            return true;
        }
        catch (Throwable e)
        {
            JalvibexLogger.e(TAG, "Schema validation failed for " + DATABASE_NAME + " database", e);
            return false;
        }
    }

    @Override
    protected void onCreate(@NonNull SQLiteDatabase db)
    {
        // The composite primary key stops the same snapshot/hash pair from being stored twice,
        // which the CONFLICT_IGNORE insert in addSnapshot relies on.
        db.execSQL("CREATE TABLE " + SNAPSHOT_CONTENT_TABLE_NAME + " (" +
                "  " + SNAPSHOT_CONTENT_COLUMN_SNAPSHOT_ID + " TEXT NOT NULL," +
                "  " + SNAPSHOT_CONTENT_COLUMN_CONTENT_HASH + " TEXT NOT NULL," +
                "  PRIMARY KEY (" +
                SNAPSHOT_CONTENT_COLUMN_SNAPSHOT_ID +  ", " +
                SNAPSHOT_CONTENT_COLUMN_CONTENT_HASH + ")" +
                ")");

        // The primary key index leads with snapshot_id, so lookups by hash alone
        // (isHashReferenced, removeHash, filterUnreferenced) need this separate index on
        // content_hash.
        db.execSQL("CREATE INDEX " + IDX_HASH_NAME + " ON " +
                SNAPSHOT_CONTENT_TABLE_NAME + '(' + SNAPSHOT_CONTENT_COLUMN_CONTENT_HASH + ')');
    }

    @Override
    protected void onUpgrade(@NonNull SQLiteDatabase db, int oldVersion, int newVersion)
    {

    }

    public void addSnapshot(@NonNull String snapshotId, @NonNull Set<String> contentHashes)
    {
        SQLiteDatabase db;
        if ((db = database) == null || !db.isOpen())
        {
            return;
        }

        try
        {
            // All pairs for the snapshot go in one transaction. If anything throws before
            // setTransactionSuccessful, the endTransaction in finally rolls back every insert made
            // so far.
            database.beginTransaction();

            // One ContentValues is reused for every row: the snapshot id is set once and the hash
            // value is overwritten on each pass.
            ContentValues values = new ContentValues(2);
            values.put(SNAPSHOT_CONTENT_COLUMN_SNAPSHOT_ID, snapshotId);

            for (String hash : contentHashes)
            {
                values.put(SNAPSHOT_CONTENT_COLUMN_CONTENT_HASH, hash);
                // An existing pair is skipped silently, so adding the same snapshot again with
                // overlapping hashes only inserts the new pairs. An empty set commits an empty
                // transaction.
                database.insertWithOnConflict(
                        SNAPSHOT_CONTENT_TABLE_NAME,
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_IGNORE
                );
            }

            database.setTransactionSuccessful();
        }
        catch (Throwable e)
        {
            JalvibexLogger.e(TAG, "Failed to add snapshot to database", e);
        }
        finally
        {
            try
            {
                // Runs in finally so the transaction is closed whether the inserts succeeded or
                // failed. A failure here is only logged.
                database.endTransaction();
            } catch (Throwable e)
            {
                JalvibexLogger.e(TAG, "Failed to end transaction when adding snapshot", e);
            }
        }
    }

    @NonNull
    public Set<String> getSnapshotHashes(@NonNull String snapshotId)
    {
        SQLiteDatabase db;
        if ((db = database) == null || !db.isOpen())
        {
            return Collections.emptySet();
        }

        Set<String> hashes = new HashSet<>();
        // An unknown snapshot id yields an empty set. If reading fails partway, the hashes
        // gathered before the failure are still returned.
        try (Cursor cursor = database.query(
                SNAPSHOT_CONTENT_TABLE_NAME,
                new String[]{SNAPSHOT_CONTENT_COLUMN_CONTENT_HASH},
                SNAPSHOT_CONTENT_COLUMN_SNAPSHOT_ID + " = ?",
                new String[]{snapshotId},
                null,
                null,
                null
        ))
        {
            while (cursor.moveToNext())
            {
                hashes.add(cursor.getString(0));
            }
        }
        catch (Throwable e)
        {
            JalvibexLogger.e(TAG, "Failed to get snapshot hashes", e);
        }

        return hashes;
    }

    public void removeSnapshot(@NonNull String snapshotId)
    {
        SQLiteDatabase db;
        if ((db = database) == null || !db.isOpen())
        {
            return;
        }

        try
        {
            // Removes every pair for the snapshot. A hash that only this snapshot held is then
            // reported by filterUnreferenced and makes isHashReferenced false.
            database.delete(
                    SNAPSHOT_CONTENT_TABLE_NAME,
                    SNAPSHOT_CONTENT_COLUMN_SNAPSHOT_ID + " = ?",
                    new String[]{snapshotId}
            );
        }
        catch (Throwable e)
        {
            JalvibexLogger.e(TAG, "Failed to remove snapshot from database", e);
        }
    }

    public void removeAll()
    {
        SQLiteDatabase db;
        if ((db = database) == null || !db.isOpen())
        {
            return;
        }

        try
        {
            // A null where clause deletes every row, leaving an empty table.
            database.delete(SNAPSHOT_CONTENT_TABLE_NAME, null, null);
        }
        catch (Throwable e)
        {
            JalvibexLogger.e(TAG, "Failed to remove all entries from database", e);
        }
    }

    public boolean isHashReferenced(@NonNull String hash)
    {
        SQLiteDatabase db;
        if ((db = database) == null || !db.isOpen())
        {
            return false;
        }

        // COUNT(*) with no GROUP BY yields exactly one row, so moveToFirst lands on it; a count
        // above zero means at least one snapshot holds the hash.
        try (Cursor cursor = db.query(
                SNAPSHOT_CONTENT_TABLE_NAME,
                new String[]{"COUNT(*)"},
                SNAPSHOT_CONTENT_COLUMN_CONTENT_HASH + " = ?",
                new String[]{hash},
                null, null, null
        ))
        {
            cursor.moveToFirst();
            return cursor.getInt(0) > 0;
        }
        catch (Throwable e)
        {
            JalvibexLogger.e(TAG, "Failed to check if hash is referenced in database", e);
        }
        // Reached only after an exception, so a failed query reports the hash as unreferenced.
        return false;
    }

    @NonNull
    public Set<String> getAllSnapshotIds()
    {
        SQLiteDatabase db;
        if ((db = database) == null || !db.isOpen())
        {
            return Collections.emptySet();
        }

        Set<String> ids = new HashSet<>();
        // DISTINCT is needed because a snapshot id repeats once per hash it holds.
        String query = "SELECT DISTINCT " + SNAPSHOT_CONTENT_COLUMN_SNAPSHOT_ID +
                " FROM " + SNAPSHOT_CONTENT_TABLE_NAME;

        try (Cursor cursor = database.rawQuery(query, null))
        {
            while (cursor.moveToNext())
            {
                ids.add(cursor.getString(0));
            }
        }
        catch (Throwable e)
        {
            JalvibexLogger.e(TAG, "Failed to get all snapshot ids from database", e);
        }
        return ids;
    }

    @NonNull
    public Set<String> getAllHashes()
    {
        SQLiteDatabase db;
        if ((db = database) == null || !db.isOpen())
        {
            return Collections.emptySet();
        }

        Set<String> hashes = new HashSet<>();

        // DISTINCT collapses a hash shared by several snapshots into one entry.
        String query = "SELECT DISTINCT " + SNAPSHOT_CONTENT_COLUMN_CONTENT_HASH +
                " FROM " + SNAPSHOT_CONTENT_TABLE_NAME;

        try (Cursor cursor = database.rawQuery(query, null))
        {
            while (cursor.moveToNext())
            {
                hashes.add(cursor.getString(0));
            }
        } catch (Throwable e)
        {
            JalvibexLogger.e(TAG, "Failed to get all hashes from " + DATABASE_NAME + " database", e);
        }
        return hashes;
    }

    public void removeHash(@NonNull String hash)
    {
        SQLiteDatabase db;
        if ((db = database) == null || !db.isOpen())
        {
            return;
        }

        try
        {
            // Deletes the hash from every snapshot that holds it, not from one snapshot only.
            database.delete(
                    SNAPSHOT_CONTENT_TABLE_NAME,
                    SNAPSHOT_CONTENT_COLUMN_CONTENT_HASH + " = ?",
                    new String[]{hash}
            );
        }
        catch (Throwable e)
        {
            JalvibexLogger.e(TAG, "Failed to remove hash from " + DATABASE_NAME + " database", e);
        }
    }

    public Set<String> filterUnreferenced(Set<String> hashesToCheck)
    {
        SQLiteDatabase db;
        if ((db = database) == null || !db.isOpen())
        {
            return Collections.emptySet();
        }

        // An empty input returns at once without building or running a query.
        if (hashesToCheck.isEmpty())
        {
            return Collections.emptySet();
        }

        // The set is copied into a list so it can be sliced into chunks by index.
        List<String> hashList = new ArrayList<>(hashesToCheck);

        if (hashList.size() <= SQL_CHUNK_SIZE)
        {
            return filterUnreferencedBatch(hashesToCheck);
        }

        // Larger sets are checked in chunks of SQL_CHUNK_SIZE hashes per query
        Set<String> result = new HashSet<>();
        // For 1200 hashes the loop takes indexes 0 to 500, 500 to 1000 and 1000 to 1200, and the
        // results of each chunk are merged.
        for (int i = 0; i < hashList.size(); i += SQL_CHUNK_SIZE)
        {
            int end = Math.min(i + SQL_CHUNK_SIZE, hashList.size());
            Set<String> chunk = new HashSet<>(hashList.subList(i, end));
            result.addAll(filterUnreferencedBatch(chunk));
        }
        return result;
    }

    private Set<String> filterUnreferencedBatch(Set<String> batch)
    {
        SQLiteDatabase db;
        if ((db = database) == null || !db.isOpen())
        {
            return Collections.emptySet();
        }

        // Builds the query with one placeholder per hash; for three hashes the clause ends IN
        // (?,?,?). The bind array below comes from the same set, so its length matches the
        // placeholder count.
        StringBuilder placeholders = new StringBuilder()
                .append("SELECT DISTINCT " + SNAPSHOT_CONTENT_COLUMN_CONTENT_HASH +
                        " FROM " + SNAPSHOT_CONTENT_TABLE_NAME +
                        " WHERE " + SNAPSHOT_CONTENT_COLUMN_CONTENT_HASH + " IN (");

        for (int i = 0; i < batch.size(); i++)
        {
            if (i > 0)
            {
                placeholders.append(',');
            }
            placeholders.append('?');
        }
        placeholders.append(')');

        // Every hash found in the table is referenced; the rest remain
        Set<String> unreferenced = new HashSet<>(batch);
        // Hashes are passed as bound arguments rather than joined into the SQL text.
        try (Cursor cursor = database.rawQuery(
                placeholders.toString(),
                batch.toArray(new String[0])
        ))
        {
            while (cursor.moveToNext())
            {
                unreferenced.remove(cursor.getString(0));
            }
        }
        catch (Throwable e)
        {
            JalvibexLogger.e(TAG, "Failed to filter unreferenced hashes in " + DATABASE_NAME + " database", e);
            // A failed batch returns an empty set, so none of its hashes are reported as
            // unreferenced. In chunked mode that chunk adds nothing to the merged result.
            return Collections.emptySet();
        }

        return unreferenced;
    }
}
