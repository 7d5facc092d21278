/*
 * Pages recording search results 50 at a time on top of AbstractPagedDataManager, answering an
 * empty query with no results and forwarding any other query to the application's recording search
 * provider.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

import privirel.ng.data.rapi.Recording;

public class SearchRecordingsManager extends AbstractPagedDataManager<Recording> {
    public SearchRecordingsManager() {
        super(50);
    }

    @Override
    protected boolean hasDataChanged(List<Recording> oldList, List<Recording> newList) {
        int size = newList.size();
        if (size != oldList.size()) {
            return true;
        }

        for(int i = 0; i < size; i++) {
            if (!newList.get(i).isSame(oldList.get(i))) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void loadData(int pageNumber, int pageSize, String query, ResponseListener<Recording> listener) {
        if (query == null || query.isEmpty()) {
            // return empty list immediately
            handleResponse(new Recording[0]);
        } else {
            PrivirelApplication.getInstance().getRecordingSearchProvider().search(query, pageNumber, pageSize, response -> listener.accept(response, null), error -> listener.accept(null, error));
        }
    }
}
