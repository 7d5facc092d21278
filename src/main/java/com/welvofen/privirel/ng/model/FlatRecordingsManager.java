/*
 * Pages recordings of one state from the REST API into the cache kept by AbstractPagedDataManager.
 * loadData fetches each page and hasDataChanged compares a new result with the cached one.
 * Scheduled recordings are ordered by start time ascending, and other states follow the app-wide
 * recordings sort settings. removeRecording edits the cached list by content id.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

import privirel.ng.data.DataTools;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.GetRecordingsParameters;
import privirel.ng.restapi.RestAPI;

/**
 * Manages a list of {@link Recording}s supporting only paging API.
 */
public class FlatRecordingsManager extends AbstractPagedDataManager<Recording> {

    /**
     * Recording state sent as a filter with every page request.
     */
    private Recording.RecordingState state;

    public FlatRecordingsManager(Recording.RecordingState state) {
        // Default cache size of 50.
        super(50);
        this.state = state;
    }

    public FlatRecordingsManager(Recording.RecordingState state, int cacheSize) {
        super(cacheSize);
        this.state = state;
    }

    @Override
    protected boolean hasDataChanged(List<Recording> existingList,
                                     List<Recording> newList) {
        final int existingSize = existingList.size();
        final int newSize = newList.size();

        // A size difference counts as a change without comparing items. Otherwise items are
        // compared pairwise with isSame, so the same recordings in a different order also count as
        // changed.
        if (newSize != existingSize) {
            return true;
        }

        for (int i = 0; i < newSize; ++i) {
            Recording recordingOld = existingList.get(i);
            Recording recordingNew = newList.get(i);

            if (!recordingNew.isSame(recordingOld)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void loadData(int pageOffset, int pageSize, String filter, ResponseListener<Recording> listener) {
        final PrivirelApplication privirelApplication = PrivirelApplication.getInstance();
        final RestAPI restAPIService = privirelApplication.getRestAPI();

        final RestAPI.RecordingsSortBy sortBy;
        final RestAPI.SortOrder sortOrder;

        if (state == Recording.RecordingState.scheduled) {
            sortBy = RestAPI.RecordingsSortBy.StartTime;
            sortOrder = RestAPI.SortOrder.Ascending;
        }
        else {
            // Read on each page load, so a sort change applies to pages fetched afterwards.
            SortByManager manager = privirelApplication.getRecordingsManager().getSortByManager();
            sortBy = (RestAPI.RecordingsSortBy) manager.getSortBy();
            sortOrder = manager.getSortOrder();
        }

        // Metadata is always requested, and the result list is converted to an array before it
        // reaches the listener.
        restAPIService.getRecordings(new GetRecordingsParameters()
                .filter(filter)
                .state(state)
                .pageOffset(pageOffset)
                .pageSize(pageSize)
                .sortBy(sortBy)
                .sortOrder(sortOrder)
                .includeMetadata(true))
                .map(recordings -> recordings.toArray(new Recording[recordings.size()]))
                .subscribe(listener);
    }

    public void removeRecording(long contentId) {
        List<Recording> data = super.getCachedData();

        int indexOfRecording = DataTools.getRecordingIndexById(contentId, data);
        // -1 means no cached recording has this id, and nothing is removed.
        if (indexOfRecording != -1) {
            data.remove(indexOfRecording);
        }
    }

}
