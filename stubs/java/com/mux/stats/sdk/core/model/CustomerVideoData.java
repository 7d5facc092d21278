/*
 * Stand-in for the Mux Data SDK (no registry serves it): the video data the app hands to Mux, kept as set.
 */
package com.mux.stats.sdk.core.model;

public class CustomerVideoData {
    private String videoId;
    private String videoTitle;
    private String videoSeries;
    private String videoVariantId;
    private String videoVariantName;
    private String videoStreamType;
    private Boolean videoIsLive;
    private String videoSourceUrl;
    private String videoLanguageCode;

    public String getVideoId() { return videoId; }
    public void setVideoId(String value) { videoId = value; }
    public String getVideoTitle() { return videoTitle; }
    public void setVideoTitle(String value) { videoTitle = value; }
    public String getVideoSeries() { return videoSeries; }
    public void setVideoSeries(String value) { videoSeries = value; }
    public String getVideoVariantId() { return videoVariantId; }
    public void setVideoVariantId(String value) { videoVariantId = value; }
    public String getVideoVariantName() { return videoVariantName; }
    public void setVideoVariantName(String value) { videoVariantName = value; }
    public String getVideoStreamType() { return videoStreamType; }
    public void setVideoStreamType(String value) { videoStreamType = value; }
    public Boolean getVideoIsLive() { return videoIsLive; }
    public void setVideoIsLive(Boolean value) { videoIsLive = value; }
    public String getVideoSourceUrl() { return videoSourceUrl; }
    public void setVideoSourceUrl(String value) { videoSourceUrl = value; }
    public String getVideoLanguageCode() { return videoLanguageCode; }
    public void setVideoLanguageCode(String value) { videoLanguageCode = value; }
}
