/*
 * Caches recordings by program id over one merged time range and answers listeners from that
 * cache. getRecordings serves the map directly when the cached range covers the request and is
 * under five minutes old. Otherwise it queues the listener with the union of the cached and
 * requested ranges and, unless a queued range already covers the request, fetches finished and
 * scheduled recordings for that union. A response fills the map, stores the range and time, and
 * notifies each queued listener whose range it covers; a failure hands those listeners null.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.data.TimeRange;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.GetRecordingsParameters;
import privirel.ng.restapi.RestAPI;

public class EPGRecordingsStore {

    public static final String TAG = EPGRecordingsStore.class.getSimpleName();

    /**
     * Time of the last successful fetch; together with timeRange it decides whether the cache can
     * be used.
     */
    private Date lastUpdated;
    private TimeRange timeRange;
    /**
     * Program id to Recording; entries pile up across fetches and are only removed by clearCache.
     */
    private Map recordingMap;
    /**
     * Listeners waiting for a fetch, each with the merged range it needs.
     */
    private List<PendingEPGRecordingDataRequest> pendingRequests;

    public EPGRecordingsStore() {
        recordingMap = new HashMap();
        pendingRequests = new ArrayList<>();
    }

    public interface EPGRecordingsStoreListener {
        void onRecordingsReceived(Map recordingMap);
    }

    /**
     * Smallest range covering both, including any gap between them: [day 0, day 2) and [day 4, day
     * 6) give [day 0, day 6). A null first range returns the second unchanged.
     */
    private TimeRange getExpandedTimeRange(TimeRange timeRange1, TimeRange timeRange2) {
        if (timeRange1 == null) return timeRange2;

        long newBeginDate;
        long newEndDate;

        newBeginDate = (timeRange1.getBegin().before(timeRange2.getBegin()) ? timeRange1.getBegin() : timeRange2.getBegin()).getTime();
        newEndDate = (timeRange1.getEnd().after(timeRange2.getEnd()) ? timeRange1.getEnd() : timeRange2.getEnd()).getTime();

        return new TimeRange(new Date(newBeginDate), new Date(newEndDate));
    }

    /**
     * Keyed by program id, so it replaces an earlier recording for the same program.
     */
    public void addRecordingToStore(Recording recording) {
        recordingMap.put(recording.getProgramId(), recording);
    }

    /**
     * With no range and no time stored, the next getRecordings always fetches; queued listeners
     * are kept.
     */
    public void clearCache() {
        timeRange = null;
        lastUpdated = null;
        recordingMap.clear();
    }

    public void getRecordings(TimeRange timeRange, EPGRecordingsStoreListener epgRecordingsStoreListener) {
        getRecordings(timeRange, epgRecordingsStoreListener, false);
    }

    /**
     * The listener may be called before this returns, or later from the fetch's callback.
     */
    public void getRecordings(final TimeRange timeRange, EPGRecordingsStoreListener epgRecordingsStoreListener, boolean forceRequest) {
        CredentialManager credentialManager = CredentialManager.getInstance(PrivirelApplication.getInstance());
        // Basic users get null at once, with no fetch and no use of the cache.
        if (credentialManager.isBasicUser()) {
            epgRecordingsStoreListener.onRecordingsReceived(null);
            return;
        }

        // forceRequest skips only this cache check; a request in flight that covers the range
        // still takes in the call.
        if (this.timeRange != null
                && this.timeRange.covers(timeRange)
                && lastUpdated != null
                && (System.currentTimeMillis() - lastUpdated.getTime() < (1000 * 60 * 5))
                && !forceRequest) {
            // the requested timerange is in our cache & has been updated within the last 5 mins, return immediately
            Utility.Log.d(TAG, "getRecordings: returning recordings directly from cache");
            epgRecordingsStoreListener.onRecordingsReceived(recordingMap);
            return;
        }

        boolean newRequestNeeded = true;

        // A queued range that covers this one means a fetch already under way will notify this
        // listener too.
        if (pendingRequests.size() > 0) {
            for (PendingEPGRecordingDataRequest req : pendingRequests) {
                if (req.getTimeRange().covers(timeRange)) {
                    newRequestNeeded = false;
                    break;
                }
            }
        }

        final TimeRange expandedTimeRange = getExpandedTimeRange(this.timeRange, timeRange);
        // The queued range is the merged one, so only a response for a range at least that wide
        // releases this listener.
        PendingEPGRecordingDataRequest pendingRequest = new PendingEPGRecordingDataRequest(epgRecordingsStoreListener, expandedTimeRange);
        pendingRequests.add(pendingRequest);

        if (newRequestNeeded) {
            Utility.Log.d(TAG, "getRecordings: making new request for recordings");

            PrivirelApplication mainApp = PrivirelApplication.getInstance();

            RestAPI rapi = mainApp.getRestAPI();

            // The merged range is queried, since the stored range becomes the merged one.
            Single<List<Recording>> finishedRecordingsRequest = rapi.getRecordings(
                    new GetRecordingsParameters()
                            .startsBefore(expandedTimeRange.getEnd())
                            .endsAfter(expandedTimeRange.getBegin())
                            .state(Recording.RecordingState.finished)
                            .pageOffset(0)
                            .pageSize(Integer.MAX_VALUE)
                            .sortBy(RestAPI.RecordingsSortBy.StartTime)
                            .includeMetadata(false)
                            .sortOrder(RestAPI.SortOrder.Ascending)
            );

            // Asking for Integer.MAX_VALUE items from offset 0 requests every match in one page.
            Single<List<Recording>> scheduledRecordingsRequest = rapi.getRecordings(
                    new GetRecordingsParameters()
                            .startsBefore(expandedTimeRange.getEnd())
                            .endsAfter(expandedTimeRange.getBegin())
                            .state(Recording.RecordingState.scheduled)
                            .pageOffset(0)
                            .pageSize(Integer.MAX_VALUE)
                            .sortBy(RestAPI.RecordingsSortBy.StartTime)
                            .includeMetadata(false)
                            .sortOrder(RestAPI.SortOrder.Ascending)
            );


            // Finished and scheduled recordings come from two calls joined into one list; if
            // either call fails, the queued listeners it covers receive null.
            Single.zip(finishedRecordingsRequest, scheduledRecordingsRequest, (recordings, recordings2) -> {
                // The finished list is extended in place with the scheduled ones and returned as
                // the joined result.
                recordings.addAll(recordings2);

                return recordings;
            }).subscribe(new Consumer<List<Recording>>() {
                @Override
                public void accept(List<Recording> value) throws Throwable {
                    for (Recording recording : value) {
                        recordingMap.put(recording.getProgramId(), recording);
                    }

                    // The stored range becomes the merged one, which already contains the old
                    // range.
                    EPGRecordingsStore.this.timeRange = expandedTimeRange;
                    lastUpdated = new Date();

                    // Listeners whose range is wider than this response stay queued for their own
                    // fetch.
                    for (Iterator<PendingEPGRecordingDataRequest> iterator = pendingRequests.iterator(); iterator.hasNext(); ) {
                        PendingEPGRecordingDataRequest req = iterator.next();
                        if (expandedTimeRange.covers(req.getTimeRange())) {
                            req.getListener().onRecordingsReceived(recordingMap);
                            iterator.remove();
                        }
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Throwable {
                    for (Iterator<PendingEPGRecordingDataRequest> iterator = pendingRequests.iterator(); iterator.hasNext(); ) {
                        PendingEPGRecordingDataRequest req = iterator.next();
                        if (expandedTimeRange.covers(req.getTimeRange())) {
                            iterator.remove();
                            req.getListener().onRecordingsReceived(null);
                        }
                    }
                }
            });

        }
    }
}
