package privirel.ng.data.authentication;

/**
 * Answer to an Elisa ID login; the token is used to list and authenticate Privirel accounts.
 */
public class ElisaId {
    private boolean success;
    private String token;

    /**
     * A missing success field in the answer reads as false.
     */
    public boolean getSuccess() {
        return success;
    }

    public String getToken() {
        return token;
    }
}
