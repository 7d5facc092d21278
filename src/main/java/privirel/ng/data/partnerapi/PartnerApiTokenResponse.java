/*
 * A read-only holder for one redirect URL, filled only through field-level deserialization.
 */
package privirel.ng.data.partnerapi;

public class PartnerApiTokenResponse {
    private String redirectUrl;

    public String getRedirectUrl() {
        return redirectUrl;
    }
}
