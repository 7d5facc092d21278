/*
 * Holds the local-time bounds of the current day, 00:00:00 to 23:59:59 inclusive, computed at
 * construction and refreshed only by updateToday, so after midnight isToday keeps matching the
 * previous day until that call.
 */
package com.welvofen.privirel.ng.model;

import android.text.format.Time;

public class TodayChecker {

    private long todayEnd;
    private long todayStart;

    public TodayChecker() {
        updateToday();
    }

    public boolean isToday(long timestamp) {
        return timestamp >= todayStart && timestamp <= todayEnd;
    }

    public void updateToday() {
        Time time = new Time();
        time.setToNow();
        time.set(0, 0, 0, time.monthDay, time.month, time.year);
        todayStart = time.toMillis(true);

        time.set(59, 59, 23, time.monthDay, time.month, time.year);
        todayEnd = time.toMillis(true);
    }
}
