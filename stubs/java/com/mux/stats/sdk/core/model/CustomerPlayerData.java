/*
 * Stand-in for the Mux Data SDK (no registry serves it): the player data the app hands to Mux, kept as set.
 */
package com.mux.stats.sdk.core.model;

public class CustomerPlayerData {
    private String environmentKey;
    private String playerName;
    private String playerVersion;
    private String experimentName;
    private String viewerUserId;
    private String subPropertyId;

    public String getEnvironmentKey() { return environmentKey; }
    public void setEnvironmentKey(String value) { environmentKey = value; }
    public String getPlayerName() { return playerName; }
    public void setPlayerName(String value) { playerName = value; }
    public String getPlayerVersion() { return playerVersion; }
    public void setPlayerVersion(String value) { playerVersion = value; }
    public String getExperimentName() { return experimentName; }
    public void setExperimentName(String value) { experimentName = value; }
    public String getViewerUserId() { return viewerUserId; }
    public void setViewerUserId(String value) { viewerUserId = value; }
    public String getSubPropertyId() { return subPropertyId; }
    public void setSubPropertyId(String value) { subPropertyId = value; }
}
