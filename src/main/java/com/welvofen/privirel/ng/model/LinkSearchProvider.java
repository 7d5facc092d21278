/*
 * Runs a links-only search through the REST API and passes the results or the error to the
 * caller's callbacks.
 */
package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.functions.Consumer;

import privirel.ng.data.LinkSearchResult;
import privirel.ng.data.SearchResult;

public class LinkSearchProvider {

    public void search(String searchFilter, int startIndex, int pageSize, Consumer<LinkSearchResult[]> onSuccess, Consumer<Throwable> onError) {

        // The links-type results are cast to LinkSearchResult[] before onSuccess receives them.
        // onSuccess must not be null, while a null onError silently drops failures.
        PrivirelApplication.getInstance().getRestAPI()
                .search(searchFilter,
                        SearchResult.SearchResultType.links,
                        false,
                        startIndex,
                        pageSize,
                        null)
                .subscribe(
                        searchQueryResults ->
                                onSuccess.accept((LinkSearchResult[]) searchQueryResults.getSearchResultsOfType(SearchResult.SearchResultType.links)),
                        throwable -> {
                            if (onError != null) {
                                onError.accept(throwable);
                            }
                        });
    }

}
