/*
 * Loads pages of expiring recordings for a paged manager set up for finished recordings, turning
 * each page's list into a Recording array for the callback.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

import privirel.ng.data.rapi.Recording;

public class ExpiringRecordingsManager extends FlatRecordingsManager {
    public ExpiringRecordingsManager() {
        super(Recording.RecordingState.finished);
    }

    @Override
    protected void loadData(int pageIndex, int pageSize, String sortMode, final AbstractPagedDataManager.ResponseListener callback) {
        // pageIndex and pageSize go straight to the API call.
        PrivirelApplication.getInstance().getRestAPI().getExpiringRecordings(pageIndex, pageSize).map(recordings -> (Recording[]) ((List) recordings).toArray(new Recording[((List) recordings).size()])).subscribe(callback);
    }

}
