/*
 * An immutable request naming a partner, redirect URL, platform and app version; its
 * package-private fields have no getters, so only field access, such as a field-based serializer,
 * can read them.
 */
package privirel.ng.data.partnerapi;

public class PartnerTokenRequest {
    final String partner;
    final String redirectUrl;
    final String platform;
    final String appVersion;

    public PartnerTokenRequest(String partner, String redirectUrl, String platform, String appVersion) {
        this.partner = partner;
        this.redirectUrl = redirectUrl;
        this.platform = platform;
        this.appVersion = appVersion;
    }
}
