/*
 * Plain holder for the entitlement data used to play a protected asset: license server URLs, a
 * certificate server URL, asset, session and user ids, merchant, custom data and an up-front auth
 * token. It implements Entitlement through getters, and each field is written by a public setter,
 * so an instance is filled in first and then read. getAccessLicenseServerURL,
 * getFairplayCertServerURL and getFairplayLicenseServerURL are methods of this class only, not
 * Entitlement overrides.
 */
package privirel.ng.data;

import privirel.ng.mediamorph.data.Entitlement;

public class DrmTodayEntitlementUpfront implements Entitlement {

    /**
     * Every field is null until its setter is called.
     */
    private String accessLicenseServerURL;
    private String assetId;
    /**
     * Reached through getCustomData and setCustomData rather than through accessors named after
     * the field.
     */
    private String dtCustomData;
    private String fairplayCertServerURL;
    private String fairplayLicenseServerURL;
    private String merchant;
    private String playReadyLicenseServerURL;
    private String sessionId;
    private String upFrontAuthToken;
    private String userId;
    private String widevineLicenseServerURL;

    public String getAccessLicenseServerURL() {
        return accessLicenseServerURL;
    }

    @Override
    public String getAssetId() {
        return assetId;
    }

	@Override
	public String getCustomData() {
		return dtCustomData;
	}

	public String getFairplayCertServerURL() {
        return fairplayCertServerURL;
    }

    public String getFairplayLicenseServerURL() {
        return fairplayLicenseServerURL;
    }

    @Override
    public String getMerchant() {
        return merchant;
    }

    @Override
    public String getPlayReadyLicenseServerURL() {
        return playReadyLicenseServerURL;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public String getUpFrontAuthToken() {
        return upFrontAuthToken;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getWidevineLicenseServerURL() {
        return widevineLicenseServerURL;
    }

    public void setAccessLicenseServerURL(String accessLicenseServerURL) {
        this.accessLicenseServerURL = accessLicenseServerURL;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

	public void setCustomData(String dtCustomData) {
		this.dtCustomData = dtCustomData;
	}

	public void setFairplayCertServerURL(String fairplayCertServerURL) {
        this.fairplayCertServerURL = fairplayCertServerURL;
    }

    public void setFairplayLicenseServerURL(String fairplayLicenseServerURL) {
        this.fairplayLicenseServerURL = fairplayLicenseServerURL;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public void setPlayReadyLicenseServerURL(String playReadyLicenseServerURL) {
        this.playReadyLicenseServerURL = playReadyLicenseServerURL;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUpFrontAuthToken(String upFrontAuthToken) {
        this.upFrontAuthToken = upFrontAuthToken;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWidevineLicenseServerURL(String widevineLicenseServerURL) {
        this.widevineLicenseServerURL = widevineLicenseServerURL;
    }
}
