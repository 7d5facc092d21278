/*
 * Tracks which sort field is selected from parallel arrays of fields and orders that share an
 * index, and flips the order when the current field is chosen again. The order array is the one
 * the caller passed in, not a copy, and is modified in place.
 */
package com.welvofen.privirel.ng.model;

import privirel.ng.restapi.RestAPI.SortOrder;

public class SortByManager {

    private Object[] sortBy;
    private SortOrder[] sortOrder;
    private int selectedSortIndex;

    public SortByManager(Object[] sortByItems, SortOrder[] sortOrderItems, int initial) {
        sortBy = sortByItems;
        sortOrder = sortOrderItems;
        selectedSortIndex = initial;
    }

    public Object getSortBy() {
        return sortBy[selectedSortIndex];
    }

    public SortOrder getSortOrder() {
        return sortOrder[selectedSortIndex];
    }

    /**
     * Linear search; returns the order stored at the first equal field, or Ascending when none
     * matches.
     */
    public SortOrder getSortOrderBySortBy(Object sortBy) {
        // returns first found sort order for the param. Ascending by default.
        SortOrder so = SortOrder.Ascending; // default
        for (int i=0; i<this.sortBy.length;++i) {
            if (this.sortBy[i].equals(sortBy))
                return this.sortOrder[i];
        }
        return so;
    }

    /**
     * An unknown field selects index 0. With fields [A, B] and A selected, setSortMode(A) toggles
     * A's order, setSortMode(B) selects B without toggling, and an unknown field while A is
     * selected also toggles A.
     */
    public void setSortMode(Object sortBy) {
        int prevIndex = selectedSortIndex;
        int newIndex = 0;
        for (int i=0; i<this.sortBy.length; ++i) {
            if (this.sortBy[i].equals(sortBy)) {
                newIndex = i;
                break;
            }
        }

        if (prevIndex == newIndex) {
            if (sortOrder[selectedSortIndex].equals(SortOrder.Ascending))
                sortOrder[selectedSortIndex] = SortOrder.Descending;
            else
                sortOrder[selectedSortIndex] = SortOrder.Ascending;
        }
        selectedSortIndex = newIndex;
    }

}
