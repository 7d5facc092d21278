/*
 * Static helpers for EPG fragments: finding the enclosing EpgFragment and shifting a time range
 * relative to a reference time.
 */
package com.welvofen.privirel.ng.ui.epg.common;

import androidx.fragment.app.Fragment;

import com.welvofen.privirel.ng.ui.epg.EpgFragment;

import privirel.ng.data.TimeRange;

public abstract class EpgUtility {
    /**
     * Walks up the parent fragments; reaching the top without finding an EpgFragment throws
     * NullPointerException.
     */
    public static EpgFragment getRoot(Fragment fragment) {
        if (fragment == null) {
            throw new NullPointerException("Cannot find EpgFragment root");
        } else if (fragment instanceof EpgFragment) {
            return (EpgFragment) fragment;
        } else {
            return getRoot(fragment.getParentFragment());
        }
    }

    public static boolean moveRangeToCover(TimeRange range, long now, int rangeMillis) {
        boolean ret = false;

        // 12 * 60 * 60 * 1000 is twelve hours in milliseconds. Each pass calls the two expand
        // methods with rangeMillis and its negative, and the result is true if either loop ran at
        // least once.
        while (range.getBegin().getTime() > now - (12 * 60 * 60 * 1000)) {
            range.expandRangeBackwards(rangeMillis);
            range.expandRangeForwards(-rangeMillis);
            ret = true;
        }

        while (range.getEnd().getTime() < now - (12 * 60 * 60 * 1000)) {
            range.expandRangeForwards(rangeMillis);
            range.expandRangeBackwards(-rangeMillis);
            ret = true;
        }

        return ret;
    }
}
