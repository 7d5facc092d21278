package privirel.ng.data;

/**
 * Common fields of one search hit; the subclasses add the fields of their category. duration is
 * in seconds.
 */
public abstract class SearchResult {

    /**
     * Category names as the search API spells them; they are sent joined by commas and are the
     * JSON keys of SearchQueryResults.
     */
    public enum SearchResultType {
        /**
         * The constants are lower case because their names go out and come back as they are.
         * Renaming one changes the request and the expected JSON key.
         */
        events,
        links,
        epg,
        recording,
        play,
        tvod,
        ruutuplus,
        evv,
        svod,
        paytv,
        hbo
    }

    protected long id;
    protected String title;
    protected String description;
    protected long duration;
    protected String imageUrl;
    protected boolean protectedItem;

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }
}
