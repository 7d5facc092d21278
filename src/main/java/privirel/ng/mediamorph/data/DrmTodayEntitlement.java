/*
 * Presents a list of DrmConfig entries and a LicenseServers object through the Entitlement
 * interface. Each identity value (asset, custom data, merchant, session, user) comes from the
 * first list entry only, and later entries are ignored. When Utility.isEmpty reports the list
 * empty, or the server object is null, the getter returns null instead of failing.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.model.Utility;

public class DrmTodayEntitlement implements Entitlement {
    private List<DrmConfig> drmConfigList;
    private LicenseServers licenseServerUrls;

    public String getAssetId() {
        // Same pattern as the other identity getters: index 0 is read only after the emptiness
        // check, so an empty list never reaches get(0).
        return Utility.isEmpty(drmConfigList) ? null : drmConfigList.get(0).getAssetId();
    }

    public String getCustomData() {
        return Utility.isEmpty(drmConfigList) ? null : drmConfigList.get(0).getCustomData();
    }

    public String getMerchant() {
        return Utility.isEmpty(drmConfigList) ? null : drmConfigList.get(0).getMerchant();
    }

    public String getPlayReadyLicenseServerURL() {
        return licenseServerUrls != null ? licenseServerUrls.getPlayReadyLicenseServerURL() : null;
    }

    public String getSessionId() {
        return Utility.isEmpty(drmConfigList) ? null : drmConfigList.get(0).getSessionId();
    }

    @Override
    public String getUpFrontAuthToken() {
        return null;
    }

    public String getUserId() {
        return Utility.isEmpty(drmConfigList) ? null : drmConfigList.get(0).getUserId();
    }

    public String getWidevineLicenseServerURL() {
        return licenseServerUrls != null ? licenseServerUrls.getWidevineLicenseServerURL() : null;
    }
}
