/*
 * Stores download ids in the WatchedOffline table and reads back the DownloadData rows whose id
 * appears there, all through Room. addEntry and clearData return Completables that do their write
 * only when subscribed, each inside its own transaction, while getAllUpdatedItems returns a Single
 * that turns every joined row into a DownloadData. The methods share the RoomDatabase and two
 * reusable statements built in the constructor.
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
import io.reactivex.rxjava3.core.Single;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import privirel.ng.mediamorph.data.UsageStats;

public final class WatchedOfflineDao_Impl implements WatchedOfflineDao {
  private final RoomDatabase __db;

  /**
   * Holds one compiled insert for WatchedOffline rows; with OR REPLACE, adding an id that is
   * already present leaves a single row instead of failing on a conflict.
   */
  private final EntityInsertionAdapter<WatchedOffline> __insertionAdapterOfWatchedOffline;

  /**
   * One compiled DELETE shared between calls; each acquire must be matched by a release, which
   * clearData does in a finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearData;

  public WatchedOfflineDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWatchedOffline = new EntityInsertionAdapter<WatchedOffline>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `WatchedOffline` (`id`) VALUES (?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, WatchedOffline value) {
        // The id is the only column, bound to the single placeholder, so a WatchedOffline row
        // carries no other data.
        statement.bindString(1, value.getId());
      }
    };
    this.__preparedStmtOfClearData = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause every WatchedOffline row is removed, while DownloadData rows stay
        // as they are.
        final String _query = "DELETE FROM WatchedOffline";
        return _query;
      }
    };
  }

  /**
   * Empty because this class needs no converter instances; the Converters methods it calls are
   * static.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Completable addEntry(final WatchedOffline watchedOffline) {
    // fromCallable delays the insert until subscription and runs it again on each subscription;
    // the null returned for Void is ignored and the Completable just completes.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped, so endTransaction rolls the
        // change back and the exception reaches the subscriber as an error.
        __db.beginTransaction();
        try {
          __insertionAdapterOfWatchedOffline.insert(watchedOffline);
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
        // The statement is acquired outside the transaction and released in the outer finally, so
        // it goes back to the shared pool whether the delete commits or fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearData.acquire();
        try {
          __db.beginTransaction();
          try {
            // The count of deleted rows is discarded; an already empty table still completes
            // normally.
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
  public Single<List<DownloadData>> getAllUpdatedItems() {
    // Inner join: a download appears only if its id is in WatchedOffline, and an id with no
    // matching download yields nothing. Both tables have an id column, but the ON condition makes
    // them equal, so whichever one the cursor index points to gives the same value.
    final String _sql = "SELECT * FROM DownloadData AS t1 JOIN WatchedOffline AS t2 ON t1.id=t2.id";
    // Zero bind arguments. The query object is kept across subscriptions and only released in the
    // callable's finalize, so the Single can be subscribed more than once.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // createSingle runs the callable at subscription time; an empty join gives an empty list, not
    // an error.
    return RxRoom.createSingle(new Callable<List<DownloadData>>() {
      @Override
      public List<DownloadData> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indexes are looked up once before the loop; a missing column throws here
          // instead of failing row by row.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfPlayPositionMs = CursorUtil.getColumnIndexOrThrow(_cursor, "playPositionMs");
          final int _cursorIndexOfPlayPositionUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "playPositionUpdateTime");
          final int _cursorIndexOfOriginalPlayableType = CursorUtil.getColumnIndexOrThrow(_cursor, "originalPlayableType");
          // The sourceType column feeds setSourceType below.
          final int _cursorIndexOfSource = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceType");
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
          // Presized to the row count so the list does not grow while filling.
          final List<DownloadData> _result = new ArrayList<DownloadData>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DownloadData _item;
            _item = new DownloadData();
            final String _tmpId;
            // The id is read without an isNull check, unlike the text columns below.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.setId(_tmpId);
            final String _tmpTitle;
            // Nullable text columns are checked with isNull first, so a NULL value is set
            // explicitly as null.
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmpTitle = null;
            } else {
              _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            }
            _item.setTitle(_tmpTitle);
            final String _tmpDescription;
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _tmpDescription = null;
            } else {
              _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            }
            _item.setDescription(_tmpDescription);
            final int _tmpPlayPositionMs;
            // Numeric columns are read straight from the cursor with no isNull check, so each
            // primitive setter always receives a number.
            _tmpPlayPositionMs = _cursor.getInt(_cursorIndexOfPlayPositionMs);
            _item.setPlayPositionMs(_tmpPlayPositionMs);
            final long _tmpPlayPositionUpdateTime;
            _tmpPlayPositionUpdateTime = _cursor.getLong(_cursorIndexOfPlayPositionUpdateTime);
            _item.setPlayPositionUpdateTime(_tmpPlayPositionUpdateTime);
            final int _tmpOriginalPlayableType;
            _tmpOriginalPlayableType = _cursor.getInt(_cursorIndexOfOriginalPlayableType);
            _item.setOriginalPlayableType(_tmpOriginalPlayableType);
            final String _tmpSource;
            if (_cursor.isNull(_cursorIndexOfSource)) {
              _tmpSource = null;
            } else {
              _tmpSource = _cursor.getString(_cursorIndexOfSource);
            }
            _item.setSourceType(_tmpSource);
            final long _tmpDurationMs;
            _tmpDurationMs = _cursor.getLong(_cursorIndexOfDurationMs);
            _item.setDurationMs(_tmpDurationMs);
            final int _tmpBitrate;
            _tmpBitrate = _cursor.getInt(_cursorIndexOfBitrate);
            _item.setBitrate(_tmpBitrate);
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            _item.setUrl(_tmpUrl);
            final String _tmpReportUrl;
            if (_cursor.isNull(_cursorIndexOfReportUrl)) {
              _tmpReportUrl = null;
            } else {
              _tmpReportUrl = _cursor.getString(_cursorIndexOfReportUrl);
            }
            _item.setReportUrl(_tmpReportUrl);
            final String _tmpOfferId;
            if (_cursor.isNull(_cursorIndexOfOfferId)) {
              _tmpOfferId = null;
            } else {
              _tmpOfferId = _cursor.getString(_cursorIndexOfOfferId);
            }
            _item.setOfferId(_tmpOfferId);
            final byte[] _tmpLicense;
            if (_cursor.isNull(_cursorIndexOfLicense)) {
              _tmpLicense = null;
            } else {
              // License and image are raw blobs read into byte arrays; a NULL column leaves the
              // field null.
              _tmpLicense = _cursor.getBlob(_cursorIndexOfLicense);
            }
            _item.setLicense(_tmpLicense);
            final byte[] _tmpImage;
            if (_cursor.isNull(_cursorIndexOfImage)) {
              _tmpImage = null;
            } else {
              _tmpImage = _cursor.getBlob(_cursorIndexOfImage);
            }
            _item.setImage(_tmpImage);
            final int _tmpSeason;
            _tmpSeason = _cursor.getInt(_cursorIndexOfSeason);
            _item.setSeason(_tmpSeason);
            final int _tmpEpisode;
            _tmpEpisode = _cursor.getInt(_cursorIndexOfEpisode);
            _item.setEpisode(_tmpEpisode);
            final String _tmpSeriesName;
            if (_cursor.isNull(_cursorIndexOfSeriesName)) {
              _tmpSeriesName = null;
            } else {
              _tmpSeriesName = _cursor.getString(_cursorIndexOfSeriesName);
            }
            _item.setSeriesName(_tmpSeriesName);
            final DrmInitData _tmpDrmInitData;
            // The stored text goes to Converters.fromString with no isNull check, so how a NULL
            // column is handled depends on that converter; usageStats below is treated the same
            // way.
            _tmpDrmInitData = Converters.fromString(_cursor.getString(_cursorIndexOfDrmInitData));
            _item.setDrmInitData(_tmpDrmInitData);
            final UsageStats _tmpUsageStats;
            _tmpUsageStats = Converters.fromUsageStatsString(_cursor.getString(_cursorIndexOfUsageStats));
            _item.setUsageStats(_tmpUsageStats);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so a throwing converter or setter still releases the cursor.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled query is returned only when this callable is garbage collected, since every
        // subscription reuses the same query object.
        _statement.release();
      }
    });
  }
}
