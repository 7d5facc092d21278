/*
 * Pair of license server URLs, PlayReady and Widevine, read by DrmTodayEntitlement. The fields
 * have no setters.
 */
package privirel.ng.mediamorph.data;

public class LicenseServers {
    private String playReadyLicenseServerURL;
    private String widevineLicenseServerURL;

    public String getPlayReadyLicenseServerURL() {
        return playReadyLicenseServerURL;
    }

    public String getWidevineLicenseServerURL() {
        return widevineLicenseServerURL;
    }
}
