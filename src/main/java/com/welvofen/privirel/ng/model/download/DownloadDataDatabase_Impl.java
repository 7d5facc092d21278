/*
 * Opens the download database through RoomOpenHelper. A new file gets all three tables plus a
 * master row holding the identity hash. An existing file is migrated and then checked column by
 * column against the expected schema. The invalidation tracker watches the same three tables, and
 * clearAllTables empties them together. Each DAO is created lazily, and only once per database
 * instance, on the first call to its getter.
 */
package com.welvofen.privirel.ng.model.download;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of {@link DownloadDataDatabase}, in the shape Room's compiler generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadDataDatabase_Impl extends DownloadDataDatabase {
    // Volatile so the double-checked locking in the getters publishes a fully built DAO to other
    // threads; the same holds for the next two fields.
    private volatile DownloadDataDao _downloadDataDao;

    private volatile WatchedOfflineDao _watchedOfflineDao;

    private volatile OfflineUsageStatsDao _offlineUsageStatsDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // The delegate carries VERSION and the hash string given as the second constructor
        // argument; RoomOpenHelper uses both to decide whether to create, migrate or validate the
        // file.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(VERSION) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Columns marked NOT NULL here must be declared with notNull true in
                // onValidateSchema, and the nullable ones with false; otherwise validation reports
                // a mismatch.
                db.execSQL("CREATE TABLE IF NOT EXISTS `DownloadData` (`id` TEXT NOT NULL, `title` TEXT, `description` TEXT, `playPositionMs` INTEGER NOT NULL, `playPositionUpdateTime` INTEGER NOT NULL, `originalPlayableType` INTEGER NOT NULL, `sourceType` TEXT, `durationMs` INTEGER NOT NULL, `bitrate` INTEGER NOT NULL, `url` TEXT, `reportUrl` TEXT, `offerId` TEXT, `license` BLOB, `image` BLOB, `season` INTEGER NOT NULL, `episode` INTEGER NOT NULL, `seriesName` TEXT, `drmInitData` TEXT, `usageStats` TEXT, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `WatchedOffline` (`id` TEXT NOT NULL, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `OfflineUsageStats` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playerUsageStats` TEXT)");
                // The master table holds the identity hash that RoomOpenHelper compares on each
                // open.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The hash literal must stay identical to the constructor argument after the
                // delegate; if only one of them changes, the file's stored hash no longer matches
                // and opening is rejected.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4b5a4cf4bf874116d5e7f82aae435142')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Runs when a destructive migration discards the old schema; after the drops, the
                // registered callbacks are told through onDestructiveMigration.
                db.execSQL("DROP TABLE IF EXISTS `DownloadData`");
                db.execSQL("DROP TABLE IF EXISTS `WatchedOffline`");
                db.execSQL("DROP TABLE IF EXISTS `OfflineUsageStats`");
                // mCallbacks is null when no callbacks were registered, hence the check before the
                // loop; onCreate and onOpen guard it the same way.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // mDatabase is set before the tracker is initialised and before callbacks run, so
                // both already see the open database.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                // Runs before any migration step.
                DBUtil.dropFtsSyncTriggers(db);
            }

            // No work is needed once the migrations have finished.
            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                // Capacity 19 matches the 19 DownloadData columns. Each Column gives the name, the
                // SQL type, notNull and the primary key position (1 for id, 0 otherwise), and has
                // no default value.
                final HashMap<String, TableInfo.Column> _columnsDownloadData = new HashMap<String, TableInfo.Column>(19);
                _columnsDownloadData.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("playPositionMs", new TableInfo.Column("playPositionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("playPositionUpdateTime", new TableInfo.Column("playPositionUpdateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("originalPlayableType", new TableInfo.Column("originalPlayableType", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("sourceType", new TableInfo.Column("sourceType", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("durationMs", new TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("bitrate", new TableInfo.Column("bitrate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("url", new TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("reportUrl", new TableInfo.Column("reportUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("offerId", new TableInfo.Column("offerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("license", new TableInfo.Column("license", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("image", new TableInfo.Column("image", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("season", new TableInfo.Column("season", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("episode", new TableInfo.Column("episode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("seriesName", new TableInfo.Column("seriesName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("drmInitData", new TableInfo.Column("drmInitData", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDownloadData.put("usageStats", new TableInfo.Column("usageStats", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDownloadData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDownloadData = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDownloadData = new TableInfo("DownloadData", _columnsDownloadData, _foreignKeysDownloadData, _indicesDownloadData);
                // Reads the table's actual columns, foreign keys and indices from the opened file
                // for comparison.
                final TableInfo _existingDownloadData = TableInfo.read(db, "DownloadData");
                // On any difference, this returns a failing result whose message holds the
                // expected and found schemas; the tables after this one are not checked.
                if (!_infoDownloadData.equals(_existingDownloadData)) {
                    return new RoomOpenHelper.ValidationResult(false, "DownloadData(com.welvofen.privirel.ng.model.download.DownloadData).\n"
                            + " Expected:\n" + _infoDownloadData + "\n"
                            + " Found:\n" + _existingDownloadData);
                }
                // WatchedOffline expects a single non-null TEXT id that is also the primary key.
                final HashMap<String, TableInfo.Column> _columnsWatchedOffline = new HashMap<String, TableInfo.Column>(1);
                _columnsWatchedOffline.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysWatchedOffline = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesWatchedOffline = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoWatchedOffline = new TableInfo("WatchedOffline", _columnsWatchedOffline, _foreignKeysWatchedOffline, _indicesWatchedOffline);
                final TableInfo _existingWatchedOffline = TableInfo.read(db, "WatchedOffline");
                if (!_infoWatchedOffline.equals(_existingWatchedOffline)) {
                    return new RoomOpenHelper.ValidationResult(false, "WatchedOffline(com.welvofen.privirel.ng.model.download.WatchedOffline).\n"
                            + " Expected:\n" + _infoWatchedOffline + "\n"
                            + " Found:\n" + _existingWatchedOffline);
                }
                // OfflineUsageStats expects an INTEGER primary key id and a nullable TEXT payload.
                final HashMap<String, TableInfo.Column> _columnsOfflineUsageStats = new HashMap<String, TableInfo.Column>(2);
                _columnsOfflineUsageStats.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsOfflineUsageStats.put("playerUsageStats", new TableInfo.Column("playerUsageStats", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysOfflineUsageStats = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesOfflineUsageStats = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoOfflineUsageStats = new TableInfo("OfflineUsageStats", _columnsOfflineUsageStats, _foreignKeysOfflineUsageStats, _indicesOfflineUsageStats);
                final TableInfo _existingOfflineUsageStats = TableInfo.read(db, "OfflineUsageStats");
                if (!_infoOfflineUsageStats.equals(_existingOfflineUsageStats)) {
                    return new RoomOpenHelper.ValidationResult(false, "OfflineUsageStats(com.welvofen.privirel.ng.model.download.OfflineUsageStats).\n"
                            + " Expected:\n" + _infoOfflineUsageStats + "\n"
                            + " Found:\n" + _existingOfflineUsageStats);
                }
                // Reached only when all three tables match.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "4b5a4cf4bf874116d5e7f82aae435142");
        // The file name comes from the configuration, and the callback built above drives create,
        // upgrade and open.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(_openCallback)
                .build();
        // The helper comes from the factory in the configuration, not from a fixed SQLite class.
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        // No FTS shadow tables and no views exist, so both maps are empty and the tracker watches
        // only the three named tables.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DownloadData", "WatchedOffline", "OfflineUsageStats");
    }

    @Override
    public void clearAllTables() {
        // Runs first, so a call on the main thread fails before the database is touched.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All three deletes commit together or not at all.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `DownloadData`");
            _db.execSQL("DELETE FROM `WatchedOffline`");
            _db.execSQL("DELETE FROM `OfflineUsageStats`");
            super.setTransactionSuccessful();
        } finally {
            // The transaction ends in finally even when a delete throws; the WAL checkpoint then
            // runs, and its cursor is closed straight away.
            super.endTransaction();
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite does not allow VACUUM inside a transaction, so it is skipped when a caller
            // still holds an outer transaction.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO is mapped to the converter classes it reports.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(DownloadDataDao.class, DownloadDataDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(WatchedOfflineDao.class, WatchedOfflineDao_Impl.getRequiredConverters());
        _typeConvertersMap.put(OfflineUsageStatsDao.class, OfflineUsageStatsDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migrations exist, so the set is empty; only the manual migrations upgrade the
        // file.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // Returns an empty list for the same reason.
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public DownloadDataDao getDownloadDataDao() {
        // Fast path without locking once the DAO exists; the other two getters follow the same
        // pattern.
        if (_downloadDataDao != null) {
            return _downloadDataDao;
        } else {
            synchronized (this) {
                // Checked again under the lock so that two threads racing past the first check do
                // not both build a DAO.
                if (_downloadDataDao == null) {
                    _downloadDataDao = new DownloadDataDao_Impl(this);
                }
                return _downloadDataDao;
            }
        }
    }

    @Override
    public WatchedOfflineDao getWatchedOfflineDao() {
        if (_watchedOfflineDao != null) {
            return _watchedOfflineDao;
        } else {
            synchronized (this) {
                if (_watchedOfflineDao == null) {
                    _watchedOfflineDao = new WatchedOfflineDao_Impl(this);
                }
                return _watchedOfflineDao;
            }
        }
    }

    @Override
    public OfflineUsageStatsDao getOfflineUsageStatsDao() {
        if (_offlineUsageStatsDao != null) {
            return _offlineUsageStatsDao;
        } else {
            synchronized (this) {
                if (_offlineUsageStatsDao == null) {
                    _offlineUsageStatsDao = new OfflineUsageStatsDao_Impl(this);
                }
                return _offlineUsageStatsDao;
            }
        }
    }
}
