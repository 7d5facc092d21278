/*
 * Read-only holder for one DRM configuration entry. It has no setters and no constructor, so its
 * fields get values only through reflection or stay null. DrmTodayEntitlement reads the first
 * entry of its list.
 */
package privirel.ng.mediamorph.data;

public class DrmConfig {
    private String assetId;
    private String customData;
    private String merchant;
    private String sessionId;
    private String userId;

    public String getAssetId() {
        return assetId;
    }

    public String getCustomData() {
        return customData;
    }

    public String getMerchant() {
        return merchant;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getUserId() {
        return userId;
    }
}
