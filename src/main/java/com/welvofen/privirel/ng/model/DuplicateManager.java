package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import privirel.ng.data.DuplicateResponse;
import privirel.ng.data.rapi.Recording;

/**
 * Recordings the server reports as possible duplicates: the copies marked isDuplicate() together
 * with the recordings they duplicate. The server returns the whole list at once, so there is no
 * paging; the total reported by the last response is cached.
 */
public class DuplicateManager extends AbstractPagedDataManager {

    /**
     * Sent as the request argument by both getTotalCount and loadData.
     */
    private static final int MAX_DUPLICATES = 500;

    /**
     * Reset by clear() so the next getTotalCount asks the server again; set by every successful
     * response.
     */
    private boolean valid;
    private int total;

    public DuplicateManager() {
        super(-1);
        valid = false;
        total = 0;
    }

    private void setMetadata(DuplicateResponse data) {
        valid = true;
        total = data.getTotal();
    }

    @Override
    public void clear() {
        // Only the flag is reset; total keeps its old value but is read only while valid.
        valid = false;
        super.clear();
    }

    @Override
    protected boolean hasDataChanged(List current, List updated) {
        if (current.size() != updated.size()) {
            return true;
        }

        // Order matters: the same recordings in another order count as a change.
        for (int i = 0; i < updated.size(); ++i) {
            if (!((Recording) updated.get(i)).isSame((Recording) current.get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Total number of duplicate recordings on the server, fetched when no response is cached.
     */
    public Single getTotalCount() {
        // defer checks valid at subscription, not when the Single is created, so a Single held
        // across clear() still refetches.
        return Single.defer(() -> {
            if (valid) {
                return Single.just(total);
            } else {
                // A fetched count also fills the cache, as a list load does.
                return PrivirelApplication.getInstance().getRestAPI().getDuplicateRecordings(MAX_DUPLICATES)
                        .doOnSuccess(data -> setMetadata((DuplicateResponse) data))
                        .map(data -> ((DuplicateResponse) data).getTotal());
            }
        });
    }

    /**
     * Number of recordings in the cached list, originals included.
     */
    public int getRecordingsCount() {
        return getCachedData().size();
    }

    /**
     * Number of cached recordings that are duplicates of another one.
     */
    public int getDuplicateCount() {
        int count = 0;
        // Counts only copies: 3 cached recordings with 1 duplicate give 1 here and 3 from
        // getRecordingsCount.
        for (Object recording : getCachedData()) {
            if (((Recording) recording).isDuplicate()) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected void loadData(int dataOffset, int count, String queryString, ResponseListener listener) {
        // The whole list comes in one response; offset, count and filter are not used.
        PrivirelApplication.getInstance().getRestAPI().getDuplicateRecordings(MAX_DUPLICATES)
                .doOnSuccess(data -> setMetadata((DuplicateResponse) data))
                .map(data -> ((DuplicateResponse) data).getRecordings())
                .map(recordings -> ((List) recordings).toArray(new Recording[((List) recordings).size()]))
                .subscribe(listener);
    }
}
