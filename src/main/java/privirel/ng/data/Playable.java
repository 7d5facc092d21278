/*
 * Contract the player uses for anything playable: identity, name, URL, type, duration, episode
 * data, image URLs and analytics fields, plus a settable SVOD category. Implementations return
 * null for the nullable Integer, Long and String values that do not apply to them.
 */
package privirel.ng.data;

public interface Playable {
    /**
     * LiveStream picks LIVE_PAYTV or LIVE_FTA from its pay-TV flag.
     */
    enum ContentType {
        RECORDING,
        MULTIPROFILE_RECORDING,
        LIVE_FTA,
        LIVE_PAYTV,
        WATCHABLE,
        WATCHABLE_TRAILER,
        WATCHABLE_EVENT,
        WATCHABLE_TV_PROGRAM,
        CATCHUP,
        OFFLINE,
        BOOK
    }

    boolean canBePlayed();

    String getContentDescription();

    String getContentId();

    String getContentName();

    ContentType getContentType();

    String getContentUrl();

    int getDurationInSeconds();

    Integer getEpisodeNumber();

    String getImageUrl(int w, int h);

    String getPinProtectedImageUrl(int w, int h);

    String getPlayerAnalyticsContentId();

    String getPlayerAnalyticsContentName();

    String getPlayerAnalyticsSeriesInfo();

    String getPlayerAnalyticsStreamType();

    String getPlayerAnalyticsSubPropertyId();

    String getPlayerAnalyticsVideoVariantId();

    String getPlayerAnalyticsVideoVariantName();

    Integer getSeasonNumber();

    String getSourceType();

    Long getSvodCategoryId();

    boolean hasNextEpisode();

    void setSvodCategoryId(Long id);
}
