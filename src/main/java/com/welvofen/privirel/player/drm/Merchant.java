package com.welvofen.privirel.player.drm;

/**
 * DRMtoday custom data of a license request; sent as JSON in the merchant metadata header.
 */
public class Merchant {
    /**
     * The fields are plain strings with no checks; any left unset stays null.
     */
    private String userId;
    private String sessionId;
    private String merchant;

    public String getMerchant() {
        return merchant;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
