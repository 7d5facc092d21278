/*
 * Callback the search adapters fire when a query returns no results.
 */
package com.welvofen.privirel.ng.ui.search;

public interface NoSearchResultsListener {
    void onNoSearchResultsReceived();
}
