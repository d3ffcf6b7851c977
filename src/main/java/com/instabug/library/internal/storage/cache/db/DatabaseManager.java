/*
 * Keeps the SDK's SQLite database open as a process-wide singleton and defines how its schema
 * evolves. A fresh database gets BASE_SCHEMA and then every migration. An existing one runs only
 * the migrations past its stored version, because the helper's target version is MIGRATIONS.length
 * + 1. init must run before getInstance, which otherwise throws; openDatabase then hands out a
 * wrapper over the helper's writable database.
 */
package com.instabug.library.internal.storage.cache.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.instabug.library.internal.storage.cache.db.migrations.AnrVersionMigration;
import com.instabug.library.internal.storage.cache.db.migrations.ComposeSpansColumnsMigration;
import com.instabug.library.internal.storage.cache.db.migrations.ComposeSpansMigration;
import com.instabug.library.internal.storage.cache.db.migrations.CrashFingerprintMigration;
import com.instabug.library.internal.storage.cache.db.migrations.DropLegacyLogsMigration;
import com.instabug.library.internal.storage.cache.db.migrations.ExternalTraceMigration;
import com.instabug.library.internal.storage.cache.db.migrations.FragmentSpansMigration;
import com.instabug.library.internal.storage.cache.db.migrations.Migration;
import com.instabug.library.internal.storage.cache.db.migrations.NetworkLatencySpansMigration;
import com.instabug.library.internal.storage.cache.db.migrations.NetworkLogsUserModifiedMigration;
import com.instabug.library.internal.storage.cache.db.migrations.SurveySessionIdMigration;
import com.instabug.library.internal.storage.cache.db.migrations.V2SessionSentMigration;
import com.instabug.library.internal.storage.cache.db.migrations.WebViewTraceMigration;

/**
 * Owns the SDK database: it is created with the base schema below and then upgraded through
 * {@link #MIGRATIONS}, one version per migration.
 */
public class DatabaseManager {
    static final String DATABASE_NAME = "instabug.db";

    /** The tables as they stand before the first migration. */
    private static final String[] BASE_SCHEMA = {
            "CREATE TABLE apm_session_table (session_id INTEGER PRIMARY KEY AUTOINCREMENT, core_session_id TEXT, core_session_version TEXT)",
            "CREATE TABLE apm_session_meta_data (session_id INTEGER PRIMARY KEY, app_flows_total_count INTEGER DEFAULT 0, app_flows_dropped_count INTEGER DEFAULT 0, ui_traces_dropped_count INTEGER DEFAULT 0)",
            "CREATE TABLE apm_flow (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, timestamp INTEGER, start_time_mu INTEGER, end_time_mu INTEGER, is_ended INTEGER DEFAULT 0, end_reason INTEGER DEFAULT 0, is_background INTEGER DEFAULT 0, app_launch_id TEXT, apm_session_id INTEGER, first_core_session_id TEXT)",
            "CREATE TABLE apm_flow_attribute (id INTEGER PRIMARY KEY AUTOINCREMENT, flow_id INTEGER REFERENCES apm_flow(id) ON DELETE CASCADE, key TEXT, value TEXT)",
            "CREATE TABLE apm_experiment (session_id INTEGER PRIMARY KEY, experiment_array BLOB)",
            "CREATE TABLE apm_network_log (id INTEGER PRIMARY KEY AUTOINCREMENT)",
            "CREATE TABLE dangling_apm_network_log (id INTEGER PRIMARY KEY AUTOINCREMENT)",
            "CREATE TABLE apm_ui_traces (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, name TEXT, screen_title TEXT, battery_level INTEGER, power_save_mode INTEGER, orientation TEXT, start_timestamp INTEGER, duration INTEGER, refresh_rate INTEGER, activity_name TEXT, module_name TEXT, user_defined INTEGER, ui_hangs TEXT, pre_created_time INTEGER, created_time INTEGER)",
            "CREATE TABLE apm_compose_spans (span_id INTEGER PRIMARY KEY AUTOINCREMENT, composable_name TEXT, spans TEXT, session_id INTEGER, CONSTRAINT session_id FOREIGN KEY (session_id) REFERENCES apm_session_table(session_id) ON DELETE CASCADE)",
            "CREATE TABLE network_logs (id INTEGER PRIMARY KEY AUTOINCREMENT)",
            "CREATE TABLE instabug_logs (id INTEGER PRIMARY KEY AUTOINCREMENT)",
            "CREATE TABLE anrs_table (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, session_id TEXT, error_json TEXT, state TEXT, type TEXT)",
            "CREATE TABLE crashes_table (id INTEGER PRIMARY KEY AUTOINCREMENT)",
            "CREATE TABLE surveys_table (id INTEGER PRIMARY KEY, name TEXT, opt_in INTEGER DEFAULT 0, enabled INTEGER DEFAULT 1,"
                    + " answered INTEGER DEFAULT 0, answers TEXT DEFAULT '[]', targeting TEXT DEFAULT '{}', localization TEXT DEFAULT '{}')",
            "CREATE TABLE session_table (id INTEGER PRIMARY KEY AUTOINCREMENT)",
            "CREATE TABLE session_incidents (session_id TEXT, incident_type TEXT, incident_id TEXT, validated INTEGER,"
                    + " PRIMARY KEY (session_id, incident_type))",
            "CREATE TABLE bugs_table (id INTEGER PRIMARY KEY, external_id TEXT, type TEXT, category TEXT, message TEXT)",
            "CREATE TABLE apm_screen_loading (id INTEGER PRIMARY KEY AUTOINCREMENT, ui_trace_id INTEGER, metrics TEXT)",
    };

    /**
     * Run in this order: the compose span columns are added to the base table before its
     * counters, and network_logs gets its column before the legacy log tables are dropped.
     */
    static final Migration[] MIGRATIONS = {
            new AnrVersionMigration(),
            new ComposeSpansColumnsMigration(),
            new ComposeSpansMigration(),
            new CrashFingerprintMigration(),
            new NetworkLogsUserModifiedMigration(),
            new DropLegacyLogsMigration(),
            new ExternalTraceMigration(),
            new FragmentSpansMigration(),
            new NetworkLatencySpansMigration(),
            new SurveySessionIdMigration(),
            new V2SessionSentMigration(),
            new WebViewTraceMigration(),
    };

    /**
     * Volatile so that getInstance, which does not synchronize, sees the instance that the
     * synchronized init published.
     */
    private static volatile DatabaseManager instance;

    /**
     * The application context the helper was built with; init compares it to decide whether to
     * reopen.
     */
    private final Context context;
    private final SQLiteOpenHelper helper;

    private DatabaseManager(Context context) {
        this.context = context;
        // Version 1 is the base schema and each migration adds one. With the 12 migrations listed,
        // the target is 13, so appending a migration raises the version and runs it on existing
        // installs.
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, MIGRATIONS.length + 1) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                // SQLite leaves foreign keys off per connection. Turning them on here makes the
                // schema's ON DELETE CASCADE clauses take effect, such as removing flow attributes
                // along with their flow.
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // Creates the tables in their pre-migration shape, so that new and old installs go
                // through the same migration steps.
                for (String statement : BASE_SCHEMA) {
                    db.execSQL(statement);
                }
                // Runs every migration from version 1 up to the target, so a fresh install ends
                // with the same schema as an upgraded one.
                onUpgrade(db, 1, MIGRATIONS.length + 1);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // The migration index is version - 1: upgrading from 3 to 13 runs MIGRATIONS[2]
                // through MIGRATIONS[11]. Reordering or removing entries would change which steps
                // an existing database treats as already done.
                for (int version = oldVersion; version < newVersion; version++) {
                    MIGRATIONS[version - 1].migrate(db);
                }
            }
        };
    }

    /** Opens the database of the given app, unless it is open already. */
    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context closes the old helper before it is replaced, so its
        // connection is not left open.
        if (instance == null || instance.context != appContext) {
            if (instance != null) instance.helper.close();
            instance = new DatabaseManager(appContext);
        }
    }

    public static DatabaseManager getInstance() {
        // Throws instead of opening lazily, since no context is available here; init has to run
        // first.
        if (instance == null) {
            throw new IllegalStateException("The SDK database is opened by Instabug.start");
        }
        return instance;
    }

    public SQLiteDatabaseWrapper openDatabase() {
        // The first call opens the database, running onCreate or onUpgrade then; later calls reuse
        // the helper's open connection. Each call gets a new wrapper, whose close leaves the
        // database open.
        return new SQLiteDatabaseWrapper(helper.getWritableDatabase());
    }
}
