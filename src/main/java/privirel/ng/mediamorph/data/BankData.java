package privirel.ng.mediamorph.data;

/**
 * One strong identification provider (a bank): the page that starts the identification and the
 * provider's logo.
 */
public class BankData {
    private String logoUrl;
    /**
     * Both come from the data, and either stays null when it is missing.
     */
    private String url;

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getUrl() {
        return url;
    }
}
