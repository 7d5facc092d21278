/*
 * Presents a watchable's trailer as a Playable. Names, ids, descriptions and images are delegated
 * to the parent Watchable, which init sets. Fields that do not apply to a trailer return fixed
 * nulls, zero or false. Analytics report the parent's id and name with stream type "trailer". The
 * first play link is the one to play.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Playable;

/**
 * A trailer for a watchable
 */
public class WatchableTrailer implements Playable, Serializable {
    /**
     * Must be set through init before any delegating getter runs; while it is null those getters
     * throw NullPointerException.
     */
    private Watchable parent;
    private List<PlayLink> playLinks;

    @Override
    public boolean canBePlayed() {
        // Returns true no matter what playLinks holds; callers still get null from
        // getPreferredPlayLink when there are no links.
        return true;
    }

    @Override
    public String getContentDescription() {
        return parent.getContentDescription();
    }

    @Override
    public String getContentId() {
        return parent.getContentId();
    }

    @Override
    public String getContentName() {
        return parent.getContentName();
    }

    @Override
    public ContentType getContentType() {
        return ContentType.WATCHABLE_TRAILER;
    }

    @Override
    public String getContentUrl() {
        // A trailer has no content URL of its own; playback uses getPreferredPlayLink instead.
        return null;
    }

    @Override
    public int getDurationInSeconds() {
        // Duration is not known here, so it reports 0 seconds.
        return 0;
    }

    @Override
    public Integer getEpisodeNumber() {
        return null;
    }

    @Override
    public String getImageUrl(int width, int height) {
        return parent.getImageUrl(width, height);
    }

    public Watchable getParent() {
        return parent;
    }

    @Override
    public String getPinProtectedImageUrl(int width, int height) {
        return parent.getPinProtectedImageUrl(width, height);
    }

    @Override
    public String getPlayerAnalyticsContentId() {
        // Analytics reuse the parent's content id, so a trailer and its watchable report the same
        // id.
        return getContentId();
    }

    @Override
    public String getPlayerAnalyticsContentName() {
        return getContentName();
    }

    @Override
    public String getPlayerAnalyticsSeriesInfo() {
        return null;
    }

    @Override
    public String getPlayerAnalyticsStreamType() {
        // This stream type is the only analytics field that tells a trailer apart from its parent.
        return "trailer";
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

    public PlayLink getPreferredPlayLink() {
        // Takes the first link in the list. It returns null when Utility.isEmpty reports the list
        // empty.
        return Utility.isEmpty(playLinks) ? null : playLinks.get(0);
    }

    @Override
    public Integer getSeasonNumber() {
        return null;
    }

    @Override
    public String getSourceType() {
        return "privirel-trailer";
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
     * Returns this so the call can be chained after deserialization, for example
     * trailer.init(watchable).getPreferredPlayLink().
     */
    public WatchableTrailer init(Watchable parent) {
        this.parent = parent;
        return this;
    }

    /**
     * The value is ignored, so getSvodCategoryId keeps returning null.
     */
    @Override
    public void setSvodCategoryId(Long svodCategoryId) {
        // Not supported
    }
}
