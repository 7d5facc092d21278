/*
 * Persistence operations on stored DownloadData rows, each returned as an RxJava Completable,
 * Single or Maybe; DownloadDataDao_Impl runs the database work only when a caller subscribes.
 */
package com.welvofen.privirel.ng.model.download;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;

import java.util.List;

public interface DownloadDataDao {

    Completable addDownloadDataIfNotExists(DownloadData downloadData);

    Completable clearDownloadData();

    Single<List<byte[]>> getAllLicenseKeys();

    Maybe<DownloadData> getDownloadDataForContentId(String contentId);

    Completable removeDownloadDataById(String id);

    Completable replaceDownloadData(DownloadData downloadData);
}
