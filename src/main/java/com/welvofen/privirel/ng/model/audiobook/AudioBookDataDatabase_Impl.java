/*
 * Connects the audiobook database to Room. It supplies the open helper that creates, validates and
 * migrates the single AudioBookData table, the invalidation tracker for that table, the table
 * wipe, and the lazily built DAO. The delegate's callbacks run as the SQLite file is created,
 * opened or migrated, and forward to any callbacks in mCallbacks. The schema written in
 * createAllTables must match the one checked in onValidateSchema, and the stored identity hash
 * must match the one given to RoomOpenHelper.
 */
package com.welvofen.privirel.ng.model.audiobook;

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
 * Room implementation of {@link AudioBookDataDatabase}, in the shape Room's compiler generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AudioBookDataDatabase_Impl extends AudioBookDataDatabase {
    // volatile so the double-checked lock in audioBookDao publishes a fully built DAO to other
    // threads.
    private volatile AudioBookDao _audioBookDao;

    @Override
    @NonNull
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // VERSION, currently 1, is the schema version this open helper expects.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(VERSION) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // id is a non-null text primary key, so there is one row per content id;
                // playPositionMs is a non-null integer.
                db.execSQL("CREATE TABLE IF NOT EXISTS `AudioBookData` (`id` TEXT NOT NULL, `playPositionMs` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                // room_master_table keeps the identity hash; the value written next is the same
                // string passed to RoomOpenHelper below, which compares the two on open.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '53a11324bcca331069a618492ae99caf')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Runs on a destructive migration: the table is dropped first, then each
                // registered callback is told.
                db.execSQL("DROP TABLE IF EXISTS `AudioBookData`");
                // mCallbacks is copied to a local before the null check, here and in onCreate and
                // onOpen.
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
                // mDatabase and the invalidation tracker are set before the callbacks run, so a
                // callback's queries see a ready database.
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
                // Clears FTS sync triggers before any migration; onPostMigrate then has nothing to
                // do.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @Override
            @NonNull
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                // Expected schema: id is TEXT, not null, at primary-key position 1; playPositionMs
                // is INTEGER, not null, at position 0, meaning it is not in the key. There are no
                // foreign keys or indices.
                final HashMap<String, TableInfo.Column> _columnsAudioBookData = new HashMap<String, TableInfo.Column>(2);
                _columnsAudioBookData.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAudioBookData.put("playPositionMs", new TableInfo.Column("playPositionMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAudioBookData = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAudioBookData = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAudioBookData = new TableInfo("AudioBookData", _columnsAudioBookData, _foreignKeysAudioBookData, _indicesAudioBookData);
                // The table as found on disk. Any difference in columns, keys or indices gives a
                // failed result whose message lists expected and found, and Room then refuses to
                // open the database.
                final TableInfo _existingAudioBookData = TableInfo.read(db, "AudioBookData");
                if (!_infoAudioBookData.equals(_existingAudioBookData)) {
                    return new RoomOpenHelper.ValidationResult(false, "AudioBookData(com.welvofen.privirel.ng.model.audiobook.AudioBookData).\n"
                            + " Expected:\n" + _infoAudioBookData + "\n"
                            + " Found:\n" + _existingAudioBookData);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "53a11324bcca331069a618492ae99caf");
        // The SQLite file name comes from the Room configuration.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // No shadow tables or views, so only AudioBookData is tracked for changes.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AudioBookData");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread, because the wipe does blocking work.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            // The DELETE runs in a transaction; endTransaction in finally commits it, or rolls it
            // back on failure.
            _db.execSQL("DELETE FROM `AudioBookData`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // A full WAL checkpoint moves written pages into the main file so that VACUUM can
            // shrink it. VACUUM cannot run inside a transaction, hence the inTransaction check.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Maps the DAO to its empty converter list.
        _typeConvertersMap.put(AudioBookDao.class, AudioBookDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs or auto-migrations are declared.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public AudioBookDao audioBookDao() {
        // Double-checked locking: the lock is taken only while no DAO exists, and the second null
        // check inside it stops two threads from building two DAOs.
        if (_audioBookDao != null) {
            return _audioBookDao;
        } else {
            synchronized (this) {
                if (_audioBookDao == null) {
                    _audioBookDao = new AudioBookDao_Impl(this);
                }
                return _audioBookDao;
            }
        }
    }
}
