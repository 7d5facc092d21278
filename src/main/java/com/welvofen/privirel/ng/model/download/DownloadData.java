/*
 * Holds what is kept about one downloaded item: the text shown to the user, where to fetch and
 * report the download, the chosen offer, the last play position, a thumbnail, license bytes, DRM
 * init data and usage stats. The public constructor fills it from a Playable and classifies the
 * content. It reads series, link and offer details only for the watchable kind. The
 * package-private empty constructor and the setters let DownloadDataDao_Impl rebuild an instance
 * column by column. Bitrate, duration, license and DRM data are not set by the constructor and
 * come only through setters; getEstimatedBytes derives a size from bitrate and duration.
 */
package com.welvofen.privirel.ng.model.download;

import com.welvofen.privirel.player.PlayerUtility;
import com.google.android.exoplayer2.drm.DrmInitData;

import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.mediamorph.data.DownloadLink;
import privirel.ng.mediamorph.data.Purchase;
import privirel.ng.mediamorph.data.SeriesData;
import privirel.ng.mediamorph.data.UsageStats;
import privirel.ng.mediamorph.data.Video;
import privirel.ng.mediamorph.data.Watchable;

/**
 * Contains data associated with a download instance.
 */
public class DownloadData {

    /**
     * Content id copied from the Playable; the DAO looks rows up and deletes them by this value
     * and binds it without a null check, so it is expected to be set before saving.
     */
    private String id;

    private
    String seriesName;
    private int episode;
    private int season;
    private String url;
    private String reportUrl;
    private String offerId;
    /**
     * Stays 0 on an instance built by the empty constructor until a setter or a stored value fills
     * it.
     */
    private int originalPlayableType;

    private String sourceType;

    /**
     * Play position is an int of milliseconds while its update time is a long; the constructor
     * copies both as given.
     */
    private int playPositionMs;
    private long playPositionUpdateTime;

    private String title;
    private String description;
    /**
     * Held by reference: setters and the constructor store the caller's array itself, and the DAO
     * writes it as a blob.
     */
    private byte[] image;
    private byte[] license;
    /**
     * A value of -1 marks an unknown duration, which getEstimatedBytes checks for; an unset value
     * is 0.
     */
    private long durationMs;
    private int bitrate;

    /**
     * Neither object has columns of its own; both are stored as JSON text through Converters.
     */
    private DrmInitData drmInitData;
    private UsageStats usageStats;

    // don't remove empty constructor, Room needs it!!!
    DownloadData() {
        // empty
    }

    public DownloadData(Playable toUpload, int playPositionMs, long playPositionUpdateTime, byte[] image, UsageStats usageStats) {
        this.id = toUpload.getContentId();
        this.title = toUpload.getContentName();
        this.description = toUpload.getContentDescription();
        this.image = image;
        this.playPositionMs = playPositionMs;
        this.playPositionUpdateTime = playPositionUpdateTime;
        this.usageStats = usageStats;

        // determine the type of content: 1 = recording, 2 = catchup, 3 = watchable
        if (PlayerUtility.isRecordingContent(toUpload)) {
            originalPlayableType = 1;
            // Recording and catchup content return here, so source type, series data, both URLs
            // and the offer id stay null or 0.
            return;

        } else if (PlayerUtility.isCatchupContent(toUpload)) {
            originalPlayableType = 2;
            return;

        } else if (PlayerUtility.isWatchableContent(toUpload)) {

            originalPlayableType = 3;

            // The cast relies on the isWatchableContent check just above; only this branch reads
            // Watchable-specific data.
            final Watchable toWatch = (Watchable) toUpload;

            this.sourceType = toWatch.getSourceType();

            SeriesData seriesData = toWatch.getSeriesData();
            // Without series data, seriesName stays null and episode and season stay 0.
            if (seriesData != null) {
                this.seriesName = seriesData.getSeriesName();
                this.episode = seriesData.getEpisodeNumber();
                this.season = seriesData.getSeasonNumber();
            }

            final Video videoData = toWatch.getVideo();
            final List<Purchase> purchases = toWatch.getRelatedPurchases();

            if (videoData != null && !Utility.isEmpty(videoData.getDownloadLinks())) {
                // Only the first download link is used; the isEmpty check guards this get(0).
                final DownloadLink downloadLink = videoData.getDownloadLinks().get(0);

                // The two hrefs are optional independently, so url can be set while reportUrl
                // stays null, or the reverse.
                if (downloadLink.getDownloadLink() != null) {
                    this.url = downloadLink.getDownloadLink().getHref();
                }

                if (downloadLink.getReportDownloadUrl() != null) {
                    this.reportUrl = downloadLink.getReportDownloadUrl().getHref();
                }
            }

            if (!Utility.isEmpty(purchases)) {
                for (Purchase p : purchases) {
                    // Takes the first purchase that has an offer id and a null valid-to date. For
                    // purchases [A with a valid-to date, B with none, C with none], offerId
                    // becomes B's; if none match, offerId stays null.
                    if (p.getOfferId() != null && p.getValidToDate() == null) {
                        offerId = p.getOfferId();
                        break;
                    }
                }
            }

            return;
        }

        // Reached only when the Playable is none of the three kinds, so no instance is produced.
        throw new IllegalArgumentException("Playable not of supported type: " + toUpload);
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getDescription() {
        return description;
    }

    public DrmInitData getDrmInitData() {
        return drmInitData;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int getEpisode() {
        return episode;
    }

    public String getId() {
        return id;
    }

    public byte[] getImage() {
        return image;
    }

    public byte[] getLicense() {
        return license;
    }

    public long getEstimatedBytes() {
        // An unknown duration gives an unknown size; every other value, including 0, goes through
        // the formula.
        if (durationMs == -1L) {
            return -1L;
        }

        // bits per second * seconds, converted to bytes
        return (long) (bitrate * durationMs / 1000F) / Byte.SIZE;
    }

    public String getOfferId() {
        return offerId;
    }

    public int getOriginalPlayableType() {
        return originalPlayableType;
    }

    public int getPlayPositionMs() {
        return playPositionMs;
    }

    public long getPlayPositionUpdateTime() {
        return playPositionUpdateTime;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public int getSeason() {
        return season;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public UsageStats getUsageStats() {
        return usageStats;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrmInitData(DrmInitData drmInitData) {
        this.drmInitData = drmInitData;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public void setEpisode(int episode) {
        this.episode = episode;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public void setLicense(byte[] license) {
        this.license = license;
    }

    public void setOfferId(String offerId) {
        this.offerId = offerId;
    }

    public void setOriginalPlayableType(int originalPlayableType) {
        this.originalPlayableType = originalPlayableType;
    }

    public void setPlayPositionMs(int playPositionMs) {
        this.playPositionMs = playPositionMs;
    }

    public void setPlayPositionUpdateTime(long playPositionUpdateTime) {
        this.playPositionUpdateTime = playPositionUpdateTime;
    }

    public void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    public void setSeason(int season) {
        this.season = season;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsageStats(UsageStats usageStats) {
        this.usageStats = usageStats;
    }

    @Override
    public String toString() {
        // Only id, title and duration appear; the byte arrays and DRM data are left out of the
        // text.
        return "DownloadData: " + id + ", " + title + ", " + durationMs;
    }
}
