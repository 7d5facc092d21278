/*
 * Stand-in for the Mux Data SDK (no registry serves it): the player, video and view data of one session.
 */
package com.mux.stats.sdk.core.model;

public class CustomerData {
    private final CustomerPlayerData playerData;
    private CustomerVideoData videoData;
    private final Object viewData;

    public CustomerData(CustomerPlayerData playerData, CustomerVideoData videoData, Object viewData) {
        this.playerData = playerData;
        this.videoData = videoData;
        this.viewData = viewData;
    }

    public CustomerPlayerData getCustomerPlayerData() { return playerData; }
    public CustomerVideoData getCustomerVideoData() { return videoData; }
    public void setCustomerVideoData(CustomerVideoData value) { videoData = value; }
}
