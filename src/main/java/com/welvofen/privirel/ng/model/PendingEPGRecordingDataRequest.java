/*
 * Pairs an EPGRecordingsStore listener with the time range it asked for; both are set once in the
 * constructor and only read through the getters.
 */
package com.welvofen.privirel.ng.model;

import privirel.ng.data.TimeRange;

public class PendingEPGRecordingDataRequest {
    private EPGRecordingsStore.EPGRecordingsStoreListener listener;
    private TimeRange timeRange;

    public PendingEPGRecordingDataRequest(EPGRecordingsStore.EPGRecordingsStoreListener listener, TimeRange timeRange) {
        this.listener = listener;
        this.timeRange = timeRange;
    }

    public EPGRecordingsStore.EPGRecordingsStoreListener getListener() {
        return listener;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }
}
