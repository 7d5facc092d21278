package privirel.ng.data;

/**
 * Search hit pointing to a web page.
 */
public class LinkSearchResult extends SearchResult {
    /**
     * There is no setter or constructor for this field; only deserialization fills it.
     */
    private String url;

    public String getUrl() {
        return url;
    }
}
