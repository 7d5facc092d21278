/*
 * Runs a paged search limited to events through the REST API and passes the event results to
 * callback as an EventSearchResult array. Errors go to errorCallback, or are dropped when it is
 * null.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.functions.Consumer;

import privirel.ng.data.EventSearchResult;
import privirel.ng.data.SearchQueryResults;
import privirel.ng.data.SearchResult;
import privirel.ng.restapi.RestAPI;

public class EventSearchProvider {
    public void search(String searchString, int pageNumber, int pageSize, Consumer<EventSearchResult[]> callback, Consumer<Throwable> errorCallback) {
        PrivirelApplication app = PrivirelApplication.getInstance();
        RestAPI rapi = app.getRestAPI();

        // The subscription is not kept, so the search can't be cancelled from this class.
        rapi.search(searchString, SearchResult.SearchResultType.events, false, pageNumber, pageSize, 8).subscribe(new Consumer<SearchQueryResults>() {
            @Override
            public void accept(SearchQueryResults searchQueryResults) throws Throwable {
                callback.accept((EventSearchResult[]) searchQueryResults.getSearchResultsOfType(SearchResult.SearchResultType.events));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Throwable {
                if (errorCallback != null) errorCallback.accept(throwable);
            }
        });
    }
}
