/*
 * Declares the per-user Room database at schema VERSION 3 and the two hand-written migrations that
 * bring older files up to that version. Each migration creates only the table added in its step.
 * Subclasses supply the three DAO getters, and the table SQL in each migration must match what the
 * implementation creates and validates.
 */
package com.welvofen.privirel.ng.model.download;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Per-user database of downloads and of the offline queues (play positions, usage stats).
 * Version 1 held DownloadData only; 2 added WatchedOffline; 3 added OfflineUsageStats.
 */
public abstract class DownloadDataDatabase extends RoomDatabase {

    /**
     * Handed to the RoomOpenHelper delegate, so it has to equal the end version of the last
     * migration in the migrations array.
     */
    static final int VERSION = 3;

    /**
     * The CREATE statement must match the WatchedOffline table that createAllTables builds, or
     * schema validation fails after the upgrade.
     */
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `WatchedOffline` (`id` TEXT NOT NULL, PRIMARY KEY(`id`))");
        }
    };

    /**
     * IF NOT EXISTS lets this step run even when the table is already present.
     */
    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `OfflineUsageStats` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playerUsageStats` TEXT)");
        }
    };

    /**
     * A file at version 1 reaches VERSION 3 by running both steps in turn.
     */
    public static final Migration[] migrations = {MIGRATION_1_2, MIGRATION_2_3};

    public abstract DownloadDataDao getDownloadDataDao();

    public abstract WatchedOfflineDao getWatchedOfflineDao();

    public abstract OfflineUsageStatsDao getOfflineUsageStatsDao();
}
