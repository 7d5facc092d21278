/*
 * Turns DRM init data and the two usage-stats types into JSON text and back, using one shared Gson
 * instance, so each object fits in a single text column. Each serialize/parse pair must use the
 * same class, or the round trip yields a different object.
 */
package com.welvofen.privirel.ng.model.download;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.gson.Gson;

import privirel.ng.data.usagestats.PlayerUsageStats;
import privirel.ng.mediamorph.data.UsageStats;

/**
 * Class used for maintaining type converters needed by {@link DownloadData} properties.
 */
public abstract class Converters {

    /**
     * Gson instances are thread-safe, so one static instance serves every call.
     */
    private static final Gson gson = new Gson();

    public static String fromDrmInitData(DrmInitData value) {
        // A null value yields the JSON text null, which the matching parse method reads back as
        // null.
        return gson.toJson(value);
    }

    public static String fromPlayerUsageStats(PlayerUsageStats value) {
        return gson.toJson(value);
    }

    public static PlayerUsageStats fromPlayerUsageStatsString(String value) {
        return gson.fromJson(value, PlayerUsageStats.class);
    }

    public static DrmInitData fromString(String value) {
        return gson.fromJson(value, DrmInitData.class);
    }

    public static String fromUsageStats(UsageStats value) {
        return gson.toJson(value);
    }

    public static UsageStats fromUsageStatsString(String value) {
        return gson.fromJson(value, UsageStats.class);
    }

}
