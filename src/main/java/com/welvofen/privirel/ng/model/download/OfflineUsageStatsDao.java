package com.welvofen.privirel.ng.model.download;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

/**
 * Queue of usage stats recorded during offline playback.
 */
public interface OfflineUsageStatsDao {

    /**
     * Each call adds a new row, since an id of 0 gets a fresh row id.
     */
    Completable addEntry(OfflineUsageStats offlineUsageStats);

    Completable clearData();

    /**
     * The order is not fixed, because the query has no ORDER BY.
     */
    Single<List<OfflineUsageStats>> getAllOfflineUsageStats();
}
