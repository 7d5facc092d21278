package privirel.ng.data.authentication;

/**
 * Poll answer of a mobile ID login; the token is set once the user has confirmed on the phone.
 */
public class MobileIdAuthentication {
    private boolean success;
    private String token;

    /**
     * A missing success field reads as false, the same as an unsuccessful poll.
     */
    public boolean getSuccess() {
        return success;
    }

    public String getToken() {
        return token;
    }
}
