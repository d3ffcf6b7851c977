/*
 * Reads every row of a given table as pairs of a string column and a long column, for
 * RetentionCleaner to judge by age. The factory returns an anonymous source that keeps the table
 * and column names and runs a fresh query on each getEntries call, so results are not cached
 * between calls. Each row becomes a ColumnPair whose first value is the string from the first
 * column and whose second is the long from the second.
 */
package com.instabug.library.internal.dataretention;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.instabug.library.internal.storage.cache.db.DatabaseManager;
import com.instabug.library.internal.storage.cache.db.SQLiteDatabaseWrapper;
import com.instabug.library.util.InstabugSDKLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

/**
 * Source of the entries of a table, read as pairs of two columns.
 */
public abstract class EntriesSource {

    public abstract String getTableName();

    public abstract List getEntries();

    public static class EntriesFactory {
        /**
         * Returns an empty list, never null, when the table has no rows or the query throws; the
         * exception is only logged. The cursor and the database are closed in finally however the
         * query ends.
         */
        private List queryEntries(String tableName, final String firstColumnName, final String secondColumnName) {
            List entries = new ArrayList<>();
            SQLiteDatabaseWrapper db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = null;
            String[] cols = {firstColumnName, secondColumnName};
            try {
                // When the wrapper is actually a SQLiteDatabase the query is routed through
                // SQLiteInstrumentation; otherwise the wrapper's own query method is used.
                if ((Object) db instanceof SQLiteDatabase) {
                    cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, tableName, cols, null, null, null, null, null);
                } else {
                    cursor = db.query(tableName, cols, null, null, null, null, null);
                }
                if (cursor != null && cursor.getCount() > 0) {
                    final int predicateValuesIndex = cursor.getColumnIndex(firstColumnName);
                    final int timeStampsIndex = cursor.getColumnIndex(secondColumnName);
                    while (cursor.moveToNext()) {
                        String predicateColumnValue = cursor.getString(predicateValuesIndex);
                        // The second column is always read as a long, which RetentionCleaner later
                        // casts back to Long and compares with the current time in milliseconds.
                        long timeStamp = cursor.getLong(timeStampsIndex);
                        ColumnValue firstColumn = new ColumnValue(firstColumnName, predicateColumnValue);
                        ColumnValue secondColumn = new ColumnValue(secondColumnName, timeStamp);
                        ColumnPair item = new ColumnPair(firstColumn, secondColumn);
                        entries.add(item);
                    }
                }
            } catch (Exception e) {
                InstabugSDKLogger.e("IBG-Core", "DB query failed: ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.close();
            }
            return entries;
        }

        /**
         * Each call returns a new source bound to the given names; nothing is queried until
         * getEntries is called.
         */
        public EntriesSource createSource(final String tableName, final String firstColumnName, final String secondColumnName) {
            return new EntriesSource() {

                @Override
                public List getEntries() {
                    return queryEntries(tableName, firstColumnName, secondColumnName);
                }

                @Override
                public String getTableName() {
                    return tableName;
                }
            };
        }
    }

}
