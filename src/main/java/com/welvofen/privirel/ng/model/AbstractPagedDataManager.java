package com.welvofen.privirel.ng.model;

import io.reactivex.rxjava3.functions.BiConsumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import privirel.model.Utility;

/**
 * Caches paged results using three flags. loadingData blocks overlapping requests, updating marks
 * a reload from offset 0, and endReached stops loadMore.
 */
public abstract class AbstractPagedDataManager<T> {
    public interface DataChangedListener<C> {
        /**
         * Notifies listener that there is new data added to the manager
         *
         * @param callbackId Callback id associated with this listener
         * @param addedItems New values fetched through load more
         */
        void onDataAdded(C callbackId, List addedItems);

        /**
         * Notifies listener that there was an update to stored values (like when content is removed or edited etc).
         *
         * @param callbackId Callback id associated with this listener
         */
        void onDataUpdated(C callbackId);

        /**
         * Called while load more is called when there is no more data available in backend
         *
         * @param callbackId Callback id associated with this listener
         */
        void onNoMoreData(C callbackId);
    }

    /**
     * A null response, such as on error, only unregisters the listener and, if it was still
     * registered, unblocks loading. The
     * throwable is not read. Non-null responses are handled only while this listener is still
     * registered.
     */
    protected class ResponseListener<E> implements BiConsumer<E[], Throwable> {
        @Override
        public void accept(E[] response, Throwable retr) {
            if (null == response){
                if (responses.remove(this)) {
                    loadingData = false;
                }
                return;
            }
            if (responses.contains(this)) {
                handleResponse(response);
                responses.remove(this);
            }
        }
    }

    private static final String TAG = "AbstractPagedDataManager";

    /**
     * Pending listeners, matched by identity because ResponseListener does not override equals.
     */
    private Set responses = new HashSet();
    protected boolean updating, loadingData, endReached;
    protected List<T> data;
    private final int pageSize;
    private DataChangedListener listener;
    private Object callbackId;

    /**
     * @param pageSize Number of items to load per page. Use -1 for no paging.
     */
    public AbstractPagedDataManager(int pageSize) {
        this.pageSize = pageSize;
        this.endReached = false;
        this.loadingData = false;
        this.updating = false;
        this.data = new ArrayList();
    }

    /**
     * Constructs a response listener and registers it as pending
     *
     * @return the registered listener
     */
    private ResponseListener<T> createListener() {
        ResponseListener<T> listener = new ResponseListener<>();
        responses.add(listener);
        return listener;
    }

    /**
     * Clear all data. Call update to get new data
     */
    public void clear() {
        Utility.Log.d(TAG, this + " clear");
        data.clear();
        endReached = false;
        updating = false;
        loadingData = false;
        // Dropping pending listeners makes responses to earlier requests arrive unregistered, so
        // they are ignored.
        responses.clear();
    }

    /**
     * Getter for cached data.
     *
     * @return cached data in aggregator
     */
    public List<T> getCachedData() {
        return data;
    }

    public DataChangedListener getListener() {
        return listener;
    }

    /**
     * Handles loaded items. On update the cached data is replaced if changed, otherwise the items are appended.
     */
    public void handleResponse(Object[] response) {
        Utility.Log.v(TAG ,this + " onResponse: got response");
        loadingData = false;
        // An empty or null response sets endReached and calls onNoMoreData once, until update or
        // clear resets the flag.
        if (null == response || 0 == response.length) { // No results available
            Utility.Log.v(TAG ,"onResponse: got empty response");
            if (!endReached) {
                endReached = true;
                if (null != listener){
                    // We did not know about end previously
                    listener.onNoMoreData(callbackId);
                }
            }
        }
        List newDatas = null == response ? new ArrayList<>() : Arrays.asList(response);
        // Got response
        if (updating) {
            updating = false;
            Utility.Log.v(TAG ,"onResponse: update received, newDatas.size=%d",newDatas.size());
            // With pageSize 20, a reload of 45 items means the last page was partial, so the end
            // is reached. A reload of 40 leaves paging open. pageSize 0 makes this modulo throw
            // ArithmeticException.
            if (newDatas.size() % pageSize != 0 || pageSize == -1) { // We have over read end already
                endReached = true;
                Utility.Log.v(TAG ,"onResponse: end reached");
            }
            // Unchanged data is kept as it is and no callback fires.
            if (hasDataChanged(data,newDatas)) {
                data.clear();
                data.addAll(newDatas);
                Utility.Log.v(TAG ,"onResponse: update, data changed");
                if (null != listener) {
                    listener.onDataUpdated(callbackId);
                }
            }
        } else if (newDatas.size() > 0) {
            data.addAll(newDatas);
            Utility.Log.v(TAG ,"onResponse: more, data.size=%d, newDatas.size=%d",data.size(),newDatas.size());
            // With pageSize 20, receiving 12 items ends paging. With -1, any non-empty load ends
            // it.
            if (newDatas.size() < pageSize || pageSize == -1) { // Didn't get requested amount -> No more results available
                endReached = true;
                Utility.Log.v(TAG ,"onResponse: end reached");
            }
            if (listener != null) listener.onDataAdded(callbackId,newDatas);
        }
    }

    /**
     * Checks whether content of passed lists is same or not.
     */
    protected abstract boolean hasDataChanged(List<T> current, List<T> updated);

    /**
     * @return Whether all data has been loaded
     */
    public boolean hasLoadedAllData() {
        return this.endReached;
    }

    /**
     * Actual query command. Implement this to provide data to this class.
     *
     * @param dataOffset Offset to use fetching data
     * @param count Max count of items to load
     * @param queryString User input string used for filtering items
     * @param listener Listener to be used for handling response
     */
    protected abstract void loadData(int dataOffset, int count, String queryString, ResponseListener<T> listener);

    /**
     * Loads next segment in pagination. Data is loaded on background worker, so this does not return data.
     * Setup listener to get notifications about data load
     *
     * @param queryString Filter query
     * @return Whether load was possible and started. False indicates that data is already loaded or load is already in progress
     */
    public boolean loadMore(String queryString) {
        Utility.Log.d(TAG ,this + " loadMore");
        // Only one request of either kind, load more or update, runs at a time.
        if (loadingData) {
            return false;
        }
        if (endReached) {
            return false;
        }

        // The offset is the cached item count, so the next page starts right after the cached
        // items.
        int numData = data.size();
        Utility.Log.v(TAG ,"loadMore: load more, pageOffset=%d",numData);
        // Clearing updating makes handleResponse append the result instead of replacing the cache.
        updating = false;
        loadingData = true;
        loadData(numData, pageSize, queryString, createListener());
        return true;
    }

    /**
     * Sets data change listener
     * @param listener Listener to notify about data changes
     * @param callbackId Id passed back to the listener in its callbacks
     */
    public void setListener(DataChangedListener listener, Object callbackId) {
        this.listener = listener;
        this.callbackId = callbackId;
    }

    /**
     * Queries library for updated data. The amount of items loaded is up to the size of current data collection.
     *
     * @return Whether update started. False in case updating was already in progress
     */
    public boolean update(String queryString) {
        Utility.Log.d(TAG ,this + " update");
        if (loadingData) {
            return false;
        }
        // This lets loadMore run again after the reload. handleResponse sets the flag back if the
        // reload comes back short.
        endReached = false; // Re-enable paging
        updating = true;
        loadingData = true;

        int count = data.size();
        Utility.Log.v(TAG,"update: nextPageOffset=%d",count);
        if (0 != count) {
            // Rounds the cached size up to whole pages: 45 items with pageSize 20 reloads 60. With
            // pageSize -1 the count equals the cached size, and an empty cache passes -1.
            count = pageSize * (int) Math.ceil(((double)count) / pageSize);
        } else { // we had no data
            count = pageSize;
        }
        // Reloads from offset 0 so that a single response replaces the whole cache.
        loadData(0, count, queryString, createListener());
        return true;
    }
}
