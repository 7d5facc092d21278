/*
 * Common view of a playback entitlement: DRM identifiers, custom data, PlayReady and Widevine
 * license URLs, and an upfront auth token.
 */
package privirel.ng.mediamorph.data;

public interface Entitlement {
    String getAssetId();
    String getCustomData();
    String getMerchant();
    String getPlayReadyLicenseServerURL();
    String getSessionId();
    String getUpFrontAuthToken();
    String getUserId();
    String getWidevineLicenseServerURL();
}
