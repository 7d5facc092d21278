package privirel.ng.data.authentication;

/**
 * Answer to starting a mobile ID login: the token data to poll with, or the issue that stopped it.
 */
public class MobileIdToken {
    private boolean success;
    private String issue;
    /**
     * This is null when the answer carries no data, so check success before using it.
     */
    private MobileIdTokenData data;

    public MobileIdTokenData getData() {
        return data;
    }

    public String getIssue() {
        return issue;
    }

    public boolean getSuccess() {
        return success;
    }
}
