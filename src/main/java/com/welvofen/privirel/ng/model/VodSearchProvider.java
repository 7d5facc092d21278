/*
 * Runs a search through the app's REST API and hands the caller only the results of the requested
 * type, cast to a VodSearchResult array. No scheduler is applied here, and the subscription is not
 * kept, so it cannot be cancelled from this class.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.functions.Consumer;

import privirel.ng.data.SearchQueryResults;
import privirel.ng.data.SearchResult;
import privirel.ng.data.VodSearchResult;

public class VodSearchProvider {

    public void search(String query,
                       SearchResult.SearchResultType searchResultType,
                       int limit,
                       int offset,
                       Integer searchResultSizeLimit,
                       Consumer consumer,
                       Consumer errorConsumer) {
        PrivirelApplication.getInstance().getRestAPI()
                .search(query, searchResultType, false, limit, offset, searchResultSizeLimit)
                .subscribe(
                        result -> {
                            SearchQueryResults searchQueryResults = (SearchQueryResults) result;
                            VodSearchResult[] vodSearchResults = (VodSearchResult[]) searchQueryResults
                                    .getSearchResultsOfType(searchResultType);

                            consumer.accept(vodSearchResults);
                        },
                        err -> {
                            // The error consumer is optional; when it is null, failures are
                            // dropped.
                            if (errorConsumer != null) {
                                errorConsumer.accept(err);
                            }
                        });
    }

}
