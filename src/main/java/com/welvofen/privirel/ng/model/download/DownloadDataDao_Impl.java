/*
 * Backs DownloadDataDao with a Room database. Every write wraps its statement in a transaction
 * inside a Completable, and the two reads run Room queries and map cursor rows to DownloadData.
 * Two insertion adapters share one column list and one binding order and differ only in conflict
 * handling, replace versus abort. The two DELETE statements are shared prepared statements that
 * are acquired and released around each use. DrmInitData and UsageStats are written and read as
 * JSON text through Converters, so the bind code and the read code must cover the same nineteen
 * columns.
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

import com.google.android.exoplayer2.drm.DrmInitData;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import privirel.ng.mediamorph.data.UsageStats;

/**
 * Room implementation of {@link com.welvofen.privirel.ng.model.download.DownloadDataDao}.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadDataDao_Impl implements DownloadDataDao {
    private final RoomDatabase __db;
    // Writes with INSERT OR REPLACE; only replaceDownloadData uses it.
    private final EntityInsertionAdapter<DownloadData> __insertionAdapterOfDownloadData;
    // Writes with INSERT OR ABORT; only addDownloadDataIfNotExists uses it.
    private final EntityInsertionAdapter<DownloadData> __insertionAdapterOfDownloadData_1;
    // Reusable compiled statements: each call takes one with acquire and must hand it back with
    // release.
    private final SharedSQLiteStatement __preparedStmtOfRemoveDownloadDataById;
    private final SharedSQLiteStatement __preparedStmtOfClearDownloadData;

    public DownloadDataDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // Each adapter supplies its SQL text and a bind method, and Room runs them together on
        // insert.
        this.__insertionAdapterOfDownloadData = new EntityInsertionAdapter<DownloadData>(__db) {
            @Override
            protected String createQuery() {
                // The column order fixes placeholder indexes 1 to 19 used in bind below. Adding a
                // column means changing the list, the placeholders and bind together, in both
                // adapters.
                return "INSERT OR REPLACE INTO `DownloadData` (`id`,`title`,`description`,`playPositionMs`,`playPositionUpdateTime`,`originalPlayableType`,`sourceType`,`durationMs`,`bitrate`,`url`,`reportUrl`,`offerId`,`license`,`image`,`season`,`episode`,`seriesName`,`drmInitData`,`usageStats`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, DownloadData value) {
                // id is bound without the null branch the nullable columns get, matching the read
                // side, which also reads it unchecked.
                stmt.bindString(1, value.getId());
                if (value.getTitle() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTitle());
                }
                // Each nullable text or blob field gets bindNull when absent, so a Java null
                // becomes SQL NULL rather than an empty value.
                if (value.getDescription() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDescription());
                }
                // Int fields such as play position, type, bitrate, season and episode are widened
                // and bound as longs; they cannot be null, so 0 is written when unset.
                stmt.bindLong(4, value.getPlayPositionMs());
                stmt.bindLong(5, value.getPlayPositionUpdateTime());
                stmt.bindLong(6, value.getOriginalPlayableType());
                if (value.getSourceType() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getSourceType());
                }
                // durationMs keeps its long width, so a stored -1 survives the round trip and
                // getEstimatedBytes still recognises it.
                stmt.bindLong(8, value.getDurationMs());
                stmt.bindLong(9, value.getBitrate());
                if (value.getUrl() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getUrl());
                }
                if (value.getReportUrl() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getReportUrl());
                }
                if (value.getOfferId() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getOfferId());
                }
                if (value.getLicense() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindBlob(13, value.getLicense());
                }
                if (value.getImage() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindBlob(14, value.getImage());
                }
                stmt.bindLong(15, value.getSeason());
                stmt.bindLong(16, value.getEpisode());
                if (value.getSeriesName() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getSeriesName());
                }
                // Converters always returns a string here, because Gson writes the text null for a
                // null object, so these two columns need no null branch.
                final String _tmp;
                _tmp = Converters.fromDrmInitData(value.getDrmInitData());
                stmt.bindString(18, _tmp);
                final String _tmp_1;
                _tmp_1 = Converters.fromUsageStats(value.getUsageStats());
                stmt.bindString(19, _tmp_1);
            }
        };
        this.__insertionAdapterOfDownloadData_1 = new EntityInsertionAdapter<DownloadData>(__db) {
            @Override
            protected String createQuery() {
                // Same columns and binding as the replace adapter; only the conflict clause
                // differs, so a conflicting row makes the insert fail instead of overwriting it.
                return "INSERT OR ABORT INTO `DownloadData` (`id`,`title`,`description`,`playPositionMs`,`playPositionUpdateTime`,`originalPlayableType`,`sourceType`,`durationMs`,`bitrate`,`url`,`reportUrl`,`offerId`,`license`,`image`,`season`,`episode`,`seriesName`,`drmInitData`,`usageStats`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, DownloadData value) {
                stmt.bindString(1, value.getId());
                if (value.getTitle() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTitle());
                }
                if (value.getDescription() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getDescription());
                }
                stmt.bindLong(4, value.getPlayPositionMs());
                stmt.bindLong(5, value.getPlayPositionUpdateTime());
                stmt.bindLong(6, value.getOriginalPlayableType());
                if (value.getSourceType() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getSourceType());
                }
                stmt.bindLong(8, value.getDurationMs());
                stmt.bindLong(9, value.getBitrate());
                if (value.getUrl() == null) {
                    stmt.bindNull(10);
                } else {
                    stmt.bindString(10, value.getUrl());
                }
                if (value.getReportUrl() == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, value.getReportUrl());
                }
                if (value.getOfferId() == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, value.getOfferId());
                }
                if (value.getLicense() == null) {
                    stmt.bindNull(13);
                } else {
                    stmt.bindBlob(13, value.getLicense());
                }
                if (value.getImage() == null) {
                    stmt.bindNull(14);
                } else {
                    stmt.bindBlob(14, value.getImage());
                }
                stmt.bindLong(15, value.getSeason());
                stmt.bindLong(16, value.getEpisode());
                if (value.getSeriesName() == null) {
                    stmt.bindNull(17);
                } else {
                    stmt.bindString(17, value.getSeriesName());
                }
                // This binding must stay identical to the replace adapter's; a change to one has
                // to be made to the other.
                final String _tmp;
                _tmp = Converters.fromDrmInitData(value.getDrmInitData());
                stmt.bindString(18, _tmp);
                final String _tmp_1;
                _tmp_1 = Converters.fromUsageStats(value.getUsageStats());
                stmt.bindString(19, _tmp_1);
            }
        };
        this.__preparedStmtOfRemoveDownloadDataById = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Deletes every row whose id equals the single bound argument; when nothing
                // matches, nothing is deleted and no error is raised.
                final String _query = "DELETE FROM DownloadData WHERE id=?";
                return _query;
            }
        };
        this.__preparedStmtOfClearDownloadData = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // No WHERE clause: every row goes, license bytes included.
                final String _query = "DELETE FROM DownloadData";
                return _query;
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        // No converter classes are listed, so none has to be supplied for this DAO; Converters is
        // reached only through its static methods.
        return Collections.emptyList();
    }

    @Override
    public Completable addDownloadDataIfNotExists(final DownloadData downloadData) {
        // fromCallable defers the insert until subscription, and any exception, such as an aborted
        // insert, reaches the subscriber as onError.
        return Completable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // If insert throws, setTransactionSuccessful is skipped, and endTransaction in the
                // finally block rolls the transaction back.
                __db.beginTransaction();
                try {
                    // Uses the ABORT adapter, so an existing conflicting row is left unchanged and
                    // the Completable errors rather than completing.
                    __insertionAdapterOfDownloadData_1.insert(downloadData);
                    __db.setTransactionSuccessful();
                    return null;
                } finally {
                    __db.endTransaction();
                }
            }
        });
    }

    @Override
    public Completable clearDownloadData() {
        return Completable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // The statement is acquired before the transaction and released in the outer
                // finally, so it goes back to Room even if beginTransaction or the delete throws.
                final SupportSQLiteStatement _stmt = __preparedStmtOfClearDownloadData.acquire();
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return null;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfClearDownloadData.release(_stmt);
                }
            }
        });
    }

    @Override
    public io.reactivex.rxjava3.core.Single<List<byte[]>> getAllLicenseKeys() {
        // Reads only the license column, one entry per row in the order SQLite returns them; an
        // empty table yields an empty list.
        final String _sql = "SELECT license FROM DownloadData";
        // Acquired once, when this method is called, and released only in finalize, so every
        // subscription to the returned Single reuses this query object.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return RxRoom.createSingle(new Callable<List<byte[]>>() {
            @Override
            public List<byte[]> call() throws Exception {
                // The cursor is not copied and no cancellation signal is passed; it is closed in
                // finally whether or not reading fails.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // The list is pre-sized to the row count.
                    final List<byte[]> _result = new ArrayList<byte[]>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Rows without a license are not skipped, so the list length always equals
                        // the row count.
                        _result.add(_cursor.getBlob(0));
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // The query object goes back to Room only when this callable is garbage-collected,
                // not after each run.
                _statement.release();
            }
        });
    }

    @Override
    public io.reactivex.rxjava3.core.Maybe<DownloadData> getDownloadDataForContentId(
            final String contentId) {
        // The id column holds what the public constructor took from the Playable's content id.
        final String _sql = "SELECT * FROM DownloadData WHERE id=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // contentId is bound here, when the method is called, not when the Maybe is subscribed.
        _statement.bindString(_argIndex, contentId);
        // Maybe.fromCallable completes without a value when call returns null, so a missing row
        // reaches the subscriber as a plain completion.
        return Maybe.fromCallable(new Callable<DownloadData>() {
            @Override
            public DownloadData call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column positions are looked up by name, and getColumnIndexOrThrow throws if
                    // the result lacks any of these nineteen columns.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
                    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
                    final int _cursorIndexOfPlayPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playPositionMs");
                    final int _cursorIndexOfPlayPositionUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "playPositionUpdateTime");
                    final int _cursorIndexOfOriginalPlayableType = CursorUtil.getColumnIndexOrThrow(_cursor, "originalPlayableType");
                    final int _cursorIndexOfSourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceType");
                    final int _cursorIndexOfDurationMs = CursorUtil.getColumnIndexOrThrow(_cursor, "durationMs");
                    final int _cursorIndexOfBitrate = CursorUtil.getColumnIndexOrThrow(_cursor, "bitrate");
                    final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
                    final int _cursorIndexOfReportUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "reportUrl");
                    final int _cursorIndexOfOfferId = CursorUtil.getColumnIndexOrThrow(_cursor, "offerId");
                    final int _cursorIndexOfLicense = CursorUtil.getColumnIndexOrThrow(_cursor, "license");
                    final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
                    final int _cursorIndexOfSeason = CursorUtil.getColumnIndexOrThrow(_cursor, "season");
                    final int _cursorIndexOfEpisode = CursorUtil.getColumnIndexOrThrow(_cursor, "episode");
                    final int _cursorIndexOfSeriesName = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesName");
                    final int _cursorIndexOfDrmInitData = CursorUtil.getColumnIndexOrThrow(_cursor, "drmInitData");
                    final int _cursorIndexOfUsageStats = CursorUtil.getColumnIndexOrThrow(_cursor, "usageStats");
                    final DownloadData _result;
                    // Only the first row is read; a no-row result falls through to the else
                    // branch.
                    if (_cursor.moveToFirst()) {
                        // Uses the empty constructor and then fills every field through setters,
                        // so none of the Playable classification logic runs on reads.
                        _result = new DownloadData();
                        _result.setId(_cursor.getString(_cursorIndexOfId));
                        final String _tmpTitle;
                        // Nullable text and blob columns are checked with isNull so a stored NULL
                        // becomes a Java null.
                        if (_cursor.isNull(_cursorIndexOfTitle)) {
                            _tmpTitle = null;
                        } else {
                            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
                        }
                        _result.setTitle(_tmpTitle);
                        final String _tmpDescription;
                        if (_cursor.isNull(_cursorIndexOfDescription)) {
                            _tmpDescription = null;
                        } else {
                            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
                        }
                        _result.setDescription(_tmpDescription);
                        // Numeric columns are read without an isNull check, matching bind, which
                        // never writes NULL to them.
                        _result.setPlayPositionMs(_cursor.getInt(_cursorIndexOfPlayPositionMs));
                        _result.setPlayPositionUpdateTime(_cursor.getLong(_cursorIndexOfPlayPositionUpdateTime));
                        _result.setOriginalPlayableType(_cursor.getInt(_cursorIndexOfOriginalPlayableType));
                        final String _tmpSourceType;
                        if (_cursor.isNull(_cursorIndexOfSourceType)) {
                            _tmpSourceType = null;
                        } else {
                            _tmpSourceType = _cursor.getString(_cursorIndexOfSourceType);
                        }
                        _result.setSourceType(_tmpSourceType);
                        _result.setDurationMs(_cursor.getLong(_cursorIndexOfDurationMs));
                        _result.setBitrate(_cursor.getInt(_cursorIndexOfBitrate));
                        final String _tmpUrl;
                        if (_cursor.isNull(_cursorIndexOfUrl)) {
                            _tmpUrl = null;
                        } else {
                            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
                        }
                        _result.setUrl(_tmpUrl);
                        final String _tmpReportUrl;
                        if (_cursor.isNull(_cursorIndexOfReportUrl)) {
                            _tmpReportUrl = null;
                        } else {
                            _tmpReportUrl = _cursor.getString(_cursorIndexOfReportUrl);
                        }
                        _result.setReportUrl(_tmpReportUrl);
                        final String _tmpOfferId;
                        if (_cursor.isNull(_cursorIndexOfOfferId)) {
                            _tmpOfferId = null;
                        } else {
                            _tmpOfferId = _cursor.getString(_cursorIndexOfOfferId);
                        }
                        _result.setOfferId(_tmpOfferId);
                        final byte[] _tmpLicense;
                        if (_cursor.isNull(_cursorIndexOfLicense)) {
                            _tmpLicense = null;
                        } else {
                            _tmpLicense = _cursor.getBlob(_cursorIndexOfLicense);
                        }
                        _result.setLicense(_tmpLicense);
                        final byte[] _tmpImage;
                        if (_cursor.isNull(_cursorIndexOfImage)) {
                            _tmpImage = null;
                        } else {
                            _tmpImage = _cursor.getBlob(_cursorIndexOfImage);
                        }
                        _result.setImage(_tmpImage);
                        _result.setSeason(_cursor.getInt(_cursorIndexOfSeason));
                        _result.setEpisode(_cursor.getInt(_cursorIndexOfEpisode));
                        final String _tmpSeriesName;
                        if (_cursor.isNull(_cursorIndexOfSeriesName)) {
                            _tmpSeriesName = null;
                        } else {
                            _tmpSeriesName = _cursor.getString(_cursorIndexOfSeriesName);
                        }
                        _result.setSeriesName(_tmpSeriesName);
                        final DrmInitData _tmpDrmInitData;
                        final String _tmp;
                        // The JSON text is read without a null check; the text null written for a
                        // missing object parses back to null.
                        _tmp = _cursor.getString(_cursorIndexOfDrmInitData);
                        _tmpDrmInitData = Converters.fromString(_tmp);
                        _result.setDrmInitData(_tmpDrmInitData);
                        final UsageStats _tmpUsageStats;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfUsageStats);
                        _tmpUsageStats = Converters.fromUsageStatsString(_tmp_1);
                        _result.setUsageStats(_tmpUsageStats);
                    } else {
                        // A null result here makes the Maybe complete empty.
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Completable removeDownloadDataById(final String id) {
        return Completable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // One shared statement is taken per call, and the id is bound to its only
                // placeholder before the transaction starts.
                final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveDownloadDataById.acquire();
                int _argIndex = 1;
                _stmt.bindString(_argIndex, id);
                try {
                    // The delete is committed only if it finishes; an exception leaves the
                    // transaction unmarked, so endTransaction rolls it back.
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return null;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    // Releasing in the outer finally returns the statement to Room for the next
                    // delete, whether the delete succeeded or not.
                    __preparedStmtOfRemoveDownloadDataById.release(_stmt);
                }
            }
        });
    }

    @Override
    public Completable replaceDownloadData(final DownloadData downloadData) {
        return Completable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Runs on subscription like the other writes. The REPLACE adapter deletes any
                // existing conflicting row and inserts the new values in its place, inside one
                // transaction.
                __db.beginTransaction();
                try {
                    __insertionAdapterOfDownloadData.insert(downloadData);
                    __db.setTransactionSuccessful();
                    return null;
                } finally {
                    __db.endTransaction();
                }
            }
        });
    }
}
