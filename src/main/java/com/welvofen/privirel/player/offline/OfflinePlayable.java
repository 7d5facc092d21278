/*
 * Adapts a downloaded item to the Playable interface the player uses. An instance is made with the
 * no-argument constructor and the two setters, or rebuilt from a Parcel. Most getters return fixed
 * values such as null, 0, false or the OFFLINE type. Only the source type reaches outside the
 * object, through the application's download manager.
 */
package com.welvofen.privirel.player.offline;

import android.os.Parcel;
import android.os.Parcelable;

import com.welvofen.privirel.ui.PrivirelApplication;

import privirel.ng.data.Playable;

/**
 * Playable for a downloaded item. It carries only the content id and name; everything else about
 * the download is looked up from PrivirelDownloadManager by the content id.
 */
public class OfflinePlayable implements Playable, Parcelable {

    private String contentId;
    private String contentName;

    public OfflinePlayable() {
    }

    /**
     * Reads in the same order that writeToParcel writes; swapping either side would exchange the
     * id and the name.
     */
    protected OfflinePlayable(Parcel in) {
        contentId = in.readString();
        contentName = in.readString();
    }

    /**
     * Parcelable requires this to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Creator<OfflinePlayable> CREATOR = new Creator<OfflinePlayable>() {
        @Override
        public OfflinePlayable createFromParcel(Parcel in) {
            return new OfflinePlayable(in);
        }

        @Override
        public OfflinePlayable[] newArray(int size) {
            return new OfflinePlayable[size];
        }
    };

    /**
     * Writes only the two strings; nothing else about the download travels in the Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contentId);
        dest.writeString(contentName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    @Override
    public boolean canBePlayed() {
        // Downloaded content is reported as playable without any check.
        return true;
    }

    @Override
    public String getContentDescription() {
        return null;
    }

    @Override
    public String getContentId() {
        return contentId;
    }

    @Override
    public String getContentName() {
        return contentName;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.OFFLINE;
    }

    /**
     * The stream URL comes from the stored DownloadRequest, see OfflineVideoModel.
     */
    @Override
    public String getContentUrl() {
        return null;
    }

    @Override
    public int getDurationInSeconds() {
        // Reports 0 seconds for every download.
        return 0;
    }

    @Override
    public Integer getEpisodeNumber() {
        return null;
    }

    /**
     * The image of a download is stored as bytes in its DownloadData, so there is no URL.
     */
    @Override
    public String getImageUrl(int w, int h) {
        return null;
    }

    @Override
    public String getPinProtectedImageUrl(int w, int h) {
        return null;
    }

    @Override
    public String getPlayerAnalyticsContentId() {
        // Analytics get the same id and name as the content getters.
        return contentId;
    }

    @Override
    public String getPlayerAnalyticsContentName() {
        return contentName;
    }

    @Override
    public String getPlayerAnalyticsSeriesInfo() {
        return null;
    }

    @Override
    public String getPlayerAnalyticsStreamType() {
        // A fixed stream type that marks playback from a download in analytics.
        return "offline";
    }

    @Override
    public String getPlayerAnalyticsSubPropertyId() {
        return null;
    }

    @Override
    public String getPlayerAnalyticsVideoVariantId() {
        return null;
    }

    @Override
    public String getPlayerAnalyticsVideoVariantName() {
        return null;
    }

    @Override
    public Integer getSeasonNumber() {
        return null;
    }

    @Override
    public String getSourceType() {
        // The download data is fetched on every call. Its result is used directly, so it has to
        // exist for this playable.
        return PrivirelApplication.getInstance().getPrivirelDownloadManager().getDownloadData(this).getSourceType();
    }

    @Override
    public Long getSvodCategoryId() {
        return null;
    }

    @Override
    public boolean hasNextEpisode() {
        return false;
    }

    /**
     * Ignores the id, so getSvodCategoryId keeps returning null.
     */
    @Override
    public void setSvodCategoryId(Long id) {
    }
}
