/*
 * Backs the offline usage-stats queue with the OfflineUsageStats table. Each method returns a
 * deferred Completable or Single, so the SQL runs only when it is subscribed to, and again on each
 * new subscription. PlayerUsageStats goes to a TEXT column through the Converters methods on
 * write, and comes back through the reverse method on read. The insert and the clear both run
 * inside a database transaction.
 */
package com.welvofen.privirel.ng.model.download;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.rxjava3.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import privirel.ng.data.usagestats.PlayerUsageStats;

/**
 * Room implementation of {@link OfflineUsageStatsDao}.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineUsageStatsDao_Impl implements OfflineUsageStatsDao {
    // The database shared by the adapter, the shared statement and the query.
    private final RoomDatabase __db;

    // Compiles the insert once and binds each entity into it.
    private final EntityInsertionAdapter<OfflineUsageStats> __insertionAdapterOfOfflineUsageStats;

    // A reusable DELETE statement; clearData must acquire it and release it after each use.
    private final SharedSQLiteStatement __preparedStmtOfClearData;

    public OfflineUsageStatsDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfOfflineUsageStats = new EntityInsertionAdapter<OfflineUsageStats>(__db) {
            @Override
            protected String createQuery() {
                // An id of 0 becomes NULL, so SQLite assigns the next row id.
                return "INSERT OR ABORT INTO `OfflineUsageStats` (`id`,`playerUsageStats`) VALUES (nullif(?, 0),?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, OfflineUsageStats value) {
                // With the default id of 0, SQLite assigns the next row id. A nonzero id that
                // already exists makes INSERT OR ABORT fail with a constraint error.
                stmt.bindLong(1, value.getId());
                // A null converter result is written as SQL NULL through bindNull.
                final String _tmp = Converters.fromPlayerUsageStats(value.getPlayerUsageStats());
                if (_tmp == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, _tmp);
                }
            }
        };
        this.__preparedStmtOfClearData = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM OfflineUsageStats";
                return _query;
            }
        };
    }

    // No type-converter classes are listed here, because Converters is called through static
    // methods.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Completable addEntry(final OfflineUsageStats offlineUsageStats) {
        // Deferred: each subscription inserts the entity again.
        return Completable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The insert runs in its own transaction, and endTransaction in finally rolls it
                // back if the insert throws.
                __db.beginTransaction();
                try {
                    __insertionAdapterOfOfflineUsageStats.insert(offlineUsageStats);
                    __db.setTransactionSuccessful();
                    return null;
                } finally {
                    __db.endTransaction();
                }
            }
        });
    }

    @Override
    public Completable clearData() {
        return Completable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The shared statement is released in the outer finally, so the next clearData can
                // reuse it even when the delete fails.
                final SupportSQLiteStatement _stmt = __preparedStmtOfClearData.acquire();
                try {
                    __db.beginTransaction();
                    try {
                        // The number of deleted rows is ignored; an empty table simply completes.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return null;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfClearData.release(_stmt);
                }
            }
        });
    }

    @Override
    public Single<List<OfflineUsageStats>> getAllOfflineUsageStats() {
        final String _sql = "SELECT * FROM OfflineUsageStats";
        // A pooled query with no bind arguments.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return RxRoom.createSingle(new Callable<List<OfflineUsageStats>>() {
            @Override
            public List<OfflineUsageStats> call() throws Exception {
                // Reads the rows directly, without copying them into a separate cursor and with no
                // cancellation signal.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfPlayerUsageStats = CursorUtil.getColumnIndexOrThrow(_cursor, "playerUsageStats");
                    // Sized from the row count, so an empty table gives an empty list.
                    final List<OfflineUsageStats> _result = new ArrayList<OfflineUsageStats>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final String _tmp;
                        // A NULL column passes null to the converter.
                        if (_cursor.isNull(_cursorIndexOfPlayerUsageStats)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfPlayerUsageStats);
                        }
                        final PlayerUsageStats _tmpPlayerUsageStats = Converters.fromPlayerUsageStatsString(_tmp);
                        final OfflineUsageStats _item = new OfflineUsageStats(_tmpPlayerUsageStats);
                        // The id is not a constructor parameter, so it is set after the entity is
                        // built from its payload.
                        _item.setId(_cursor.getLong(_cursorIndexOfId));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The query is reused on every subscription, so it goes back to the pool only when the
            // callable is garbage collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }
}
