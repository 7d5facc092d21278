package com.welvofen.privirel.ng.model;

import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

import privirel.ng.data.WildcardRule;
import privirel.ng.restapi.RestAPI;

/**
 * The user's wildcard (series) recording rules. The server returns every rule at once, so there is
 * no paging; the list is sorted by the wildcard sort selection.
 */
public class WildcardManager extends AbstractPagedDataManager {

    /**
     * The arrays are parallel: each sort key uses the order at the same index, here all ascending.
     */
    private final SortByManager sortByManager = new SortByManager(new RestAPI.WildcardsSortBy[] {
            RestAPI.WildcardsSortBy.StartTime,
            RestAPI.WildcardsSortBy.Name,
            RestAPI.WildcardsSortBy.Channel,
            RestAPI.WildcardsSortBy.Folder
    }, new RestAPI.SortOrder[] {
            RestAPI.SortOrder.Ascending,
            RestAPI.SortOrder.Ascending,
            RestAPI.SortOrder.Ascending,
            RestAPI.SortOrder.Ascending
    }, 0);

    public WildcardManager() {
        super(-1);
    }

    public SortByManager getSortByManager() {
        return sortByManager;
    }

    @Override
    protected boolean hasDataChanged(List current, List updated) {
        if (current.size() != updated.size()) {
            return true;
        }

        for (int i = 0; i < updated.size(); ++i) {
            // Order matters, so a list re-sorted by a new selection counts as changed and replaces
            // the cache.
            if (!((WildcardRule) updated.get(i)).isSame((WildcardRule) current.get(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * The current sort selection is read on each load, so a new selection applies from the next
     * load; the server does the sorting.
     */
    @Override
    protected void loadData(int dataOffset, int count, String queryString, ResponseListener listener) {
        // The whole rule list comes in one response; offset, count and filter are not used.
        PrivirelApplication.getInstance().getRestAPI()
                .getWildcardRules((RestAPI.WildcardsSortBy) sortByManager.getSortBy(), sortByManager.getSortOrder())
                .map(rules -> ((List) rules).toArray(new WildcardRule[((List) rules).size()]))
                .subscribe(listener);
    }
}
