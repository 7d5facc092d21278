/*
 * Pairs a token string with an event id string; both can only be read, through getters.
 */
package privirel.ng.data.authentication;

public class MobileIdTokenData {
    private String token;
    private String eventId;

    public String getEventId() {
        return eventId;
    }

    public String getToken() {
        return token;
    }
}
