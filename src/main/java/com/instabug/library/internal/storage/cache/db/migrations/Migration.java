package com.instabug.library.internal.storage.cache.db.migrations;

import android.database.sqlite.SQLiteDatabase;

/**
 * One schema step, run in order by {@link com.instabug.library.internal.storage.cache.db.DatabaseManager}
 * when the database is upgraded.
 */
public interface Migration {
    /**
     * Takes the database up exactly one version; its place in the list is the version it starts
     * from.
     */
    void migrate(SQLiteDatabase database);
}
