/*
 * Stand-in for Google Analytics' tracker (see GoogleAnalytics): keeps the last hit it was given, sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private Map<String, String> lastHit;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void send(Map<String, String> params) {
        if (!analytics.getAppOptOut()) {
            lastHit = new HashMap<>(params);
        }
    }

    /** Not a library member: the last hit kept, for tests. */
    public Map<String, String> getLastHit() {
        return lastHit;
    }
}
