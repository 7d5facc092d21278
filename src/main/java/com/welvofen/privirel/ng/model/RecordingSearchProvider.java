package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.functions.Consumer;

import privirel.ng.data.RecordingSearchResult;
import privirel.ng.data.SearchQueryResults;
import privirel.ng.data.SearchResult;
import privirel.ng.data.rapi.Recording;
import privirel.ng.restapi.RestAPI;

/**
 * The RecordingSearchProvider class contains method for searching for recordings from the server.
 */
public class RecordingSearchProvider {

    private Recording[] convertSearchResultsToRecordings(RecordingSearchResult srs[]) {
        Recording result[] = new Recording[srs.length];
        for (int i = 0; i < srs.length; ++i) {
            result[i] = srs[i].convertToRecording();
        }
        return result;
    }

    /**
     * Sends a request to REST Api to search for recordings.
     * @param query Query that includes search criteria
     * @param offset Search offset
     * @param limit Search limit
     * @param complete Function to handle the search result
     * @param error Function to handle errors
     */
    public void search(String query, int offset, int limit, final Consumer<Recording[]> complete, final Consumer<Throwable> error) {
        PrivirelApplication.getInstance().getRestAPI().search(query, new SearchResult.SearchResultType[] { SearchResult.SearchResultType.recording }, false, offset, limit, false, "startTimeUTC", RestAPI.SortOrder.Descending, null)
                .subscribe( result -> {
                    // Results keep server order, newest start time first, and are limited by
                    // offset and limit.
                    complete.accept(convertSearchResultsToRecordings((RecordingSearchResult[]) ((SearchQueryResults) result).getSearchResultsOfType(SearchResult.SearchResultType.recording)));
                }, throwable -> {
                    // Errors are dropped silently when no error handler is given.
                    if (error != null) {
                        error.accept(throwable);
                    }
                });
    }
}
