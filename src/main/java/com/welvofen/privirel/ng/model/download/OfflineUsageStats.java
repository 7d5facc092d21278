package com.welvofen.privirel.ng.model.download;

import privirel.ng.data.usagestats.PlayerUsageStats;

/**
 * Player usage stats collected while offline, queued until they can be sent.
 */
public class OfflineUsageStats {

    /**
     * Stays 0 on insert, so SQLite assigns the id. The inserted object keeps 0; only rows read
     * back carry their real id.
     */
    private long id;

    private final PlayerUsageStats playerUsageStats;

    public OfflineUsageStats(PlayerUsageStats playerUsageStats) {
        this.playerUsageStats = playerUsageStats;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public PlayerUsageStats getPlayerUsageStats() {
        return playerUsageStats;
    }
}
