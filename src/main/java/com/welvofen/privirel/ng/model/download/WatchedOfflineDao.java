package com.welvofen.privirel.ng.model.download;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

/**
 * Queue of items watched while offline, read back joined with their DownloadData rows.
 */
public interface WatchedOfflineDao {

    Completable addEntry(WatchedOffline watchedOffline);

    Completable clearData();

    /**
     * Returns DownloadData rows, so callers read the current position from them, not from this
     * table.
     */
    Single<List<DownloadData>> getAllUpdatedItems();
}
