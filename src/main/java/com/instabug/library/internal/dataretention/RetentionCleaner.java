/*
 * Deletes database rows whose timestamp is older than a time-to-live, unless an exclusion matches
 * them. For each RetentionEntry, cleanItem converts its TTL to milliseconds, its source yields the
 * (key, timestamp) pairs of one table, and each expired, non-excluded pair is deleted by matching
 * both column values. scheduleCleanup runs this pass on an IO thread, while cleanAll runs it on
 * the caller's thread.
 */
package com.instabug.library.internal.dataretention;

import android.database.sqlite.SQLiteDatabase;

import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;
import com.instabug.library.util.threading.PoolProvider;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.Iterator;
import java.util.List;

/**
 * This is utility class aims to clean all already saved data which were falling under specific types
 * list with certain condition specified by {@link ColumnValue}
 */
public class RetentionCleaner {

    private final List entries;

    public RetentionCleaner(List entries) {
        this.entries = entries;
    }

    public void cleanAll() {
        for (RetentionEntry item : (List<RetentionEntry>) entries) {
            cleanItem(item);
        }
    }

    /**
     * Starts the cleanup task on an IO thread.
     */
    public void scheduleCleanup() {
        PoolProvider.postIOTask(new Runnable() {
            @Override
            public void run() {
                cleanAll();
            }
        });
    }

    void cleanItem(RetentionEntry item) {

        EntriesSource source = item.getSource();
        RetentionTtl retentionTtl = item.getTtl();
        List exclusions = item.getExclusions();

        long ttl = retentionTtl.toMillis();

        cleanSource(source, ttl, exclusions);

    }

    void cleanSource(EntriesSource source, long ttl, List exclusions) {

        String tableName = source.getTableName();
        List pairs = source.getEntries();

        cleanRecords(tableName, pairs, ttl, exclusions);
    }

    /**
     * Example: with ttl 1000 and the clock at 5000, a pair stamped 3000 is 2000 ms old and is
     * deleted unless excluded, while one stamped 4500 is kept.
     */
    void cleanRecords(String tableName, List pairs, long ttl, List exclusions) {
        for (ColumnPair item : (List<ColumnPair>) pairs) {
            if (isExpired(item, ttl) && !isExcluded(item, exclusions)) {
                deleteRecord(tableName, item);
            }
        }
    }

    /**
     * Opens its own connection and transaction for each row, so each deletion commits on its own.
     * The first value must be a String and the second a Long, as EntriesFactory builds them; every
     * row sharing both values is deleted.
     */
    void deleteRecord(String tableName, ColumnPair item) {
        SQLiteDatabaseWrapper db = DatabaseManager.getInstance().openDatabase();

        String whereClause = item.getFirst().getName() + " = ? AND " + item.getSecond().getName() + " = ?";
        String[] whereArgs = new String[]{(String) item.getFirst().getValue(), ((Long) item.getSecond().getValue()).toString()};
        try {
            db.beginTransaction();
            if ((Object) db instanceof SQLiteDatabase) {
                SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, tableName, whereClause, whereArgs);
            } else {
                db.delete(tableName, whereClause, whereArgs);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    boolean isExpired(ColumnPair item, long ttl) {
        // A timestamp of 0 is never treated as expired, whatever the TTL.
        if (((Long) item.getSecond().getValue()) == 0) {
            return false;
        }

        // The comparison is strict, so a row exactly ttl milliseconds old is kept.
        return System.currentTimeMillis() - ((Long) item.getSecond().getValue()) > ttl;
    }

    boolean isExcluded(ColumnPair item, List exclusions) {
        Iterator iterator = exclusions.iterator();
        // A row whose key value is in the exclusion list is kept.
        while (iterator.hasNext()) {
            if (RetentionExclusion.from(iterator.next()).matches(item)) {
                return true;
            }
        }
        return false;
    }
}
