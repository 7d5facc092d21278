/*
 * Runs the DAO's SQL against the AudioBookData table of a Room database. Each method prepares its
 * work when called but touches the database only when the returned Maybe or Completable is
 * subscribed, on the subscribing thread. Writes run inside a transaction, through a reusable
 * insert adapter or a shared delete statement. The read maps the single matching row into an
 * AudioBookData.
 */
package com.welvofen.privirel.ng.model.audiobook;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room implementation of {@link AudioBookDao}.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AudioBookDao_Impl implements AudioBookDao {
    private final RoomDatabase __db;

    // INSERT OR REPLACE makes updateAudioBookData an upsert: a row with the same id is
    // overwritten, otherwise a new one is added.
    private final EntityInsertionAdapter<AudioBookData> __insertionAdapterOfAudioBookData;

    // One compiled DELETE is reused across calls, and every acquire must be matched by a release.
    private final SharedSQLiteStatement __preparedStmtOfRemoveAudioBookDataById;

    public AudioBookDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAudioBookData = new EntityInsertionAdapter<AudioBookData>(__db) {
            @Override
            protected String createQuery() {
                return "INSERT OR REPLACE INTO `AudioBookData` (`id`,`playPositionMs`) VALUES (?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, AudioBookData value) {
                // Bind indexes start at 1 and follow the column order in the query.
                stmt.bindString(1, value.getId());
                stmt.bindLong(2, value.getPlayPositionMs());
            }
        };
        this.__preparedStmtOfRemoveAudioBookDataById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM AudioBookData WHERE id=?";
                return _query;
            }
        };
    }

    // No type converters are needed; the database reports this list for the DAO.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Maybe<AudioBookData> getAudioBookDataForContentId(final String contentId) {
        final String _sql = "SELECT * FROM AudioBookData WHERE id=?";
        // Taken from Room's statement pool with one argument slot. The argument is bound now, but
        // the query runs only on subscribe.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, contentId);
        return Maybe.fromCallable(new Callable<AudioBookData>() {
            @Override
            public AudioBookData call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfPlayPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playPositionMs");
                    final AudioBookData _result;
                    // id is the primary key, so at most one row matches; with none, call returns
                    // null and the Maybe completes empty.
                    if (_cursor.moveToFirst()) {
                        _result = new AudioBookData();
                        _result.setId(_cursor.getString(_cursorIndexOfId));
                        _result.setPlayPositionMs(_cursor.getInt(_cursorIndexOfPlayPositionMs));
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Closed in finally so the cursor is freed even when a column lookup throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Released only when the callable is collected, so the same bound statement serves
                // every subscription.
                _statement.release();
            }
        });
    }

    @Override
    public Completable updateAudioBookData(final AudioBookData audioBookData) {
        return Completable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // setTransactionSuccessful is reached only if insert does not throw; without it,
                // endTransaction rolls the insert back.
                __db.beginTransaction();
                try {
                    __insertionAdapterOfAudioBookData.insert(audioBookData);
                    __db.setTransactionSuccessful();
                    return null;
                } finally {
                    __db.endTransaction();
                }
            }
        });
    }

    @Override
    public Completable removeAudioBookDataById(final String id) {
        return Completable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Acquired before the transaction and released in the outer finally, so the shared
                // statement is returned even when the delete fails.
                final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAudioBookDataById.acquire();
                int _argIndex = 1;
                _stmt.bindString(_argIndex, id);
                try {
                    __db.beginTransaction();
                    try {
                        // An id with no row deletes nothing, and the Completable still completes.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return null;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfRemoveAudioBookDataById.release(_stmt);
                }
            }
        });
    }
}
