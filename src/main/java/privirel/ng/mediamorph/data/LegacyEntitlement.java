/*
 * Entitlement record with an offer id, status, title id and a DrmTodayEntitlementUpfront.
 * getEntitlement returns that object through the Entitlement interface, so that class must
 * implement it.
 */
package privirel.ng.mediamorph.data;

import privirel.ng.data.DrmTodayEntitlementUpfront;

public class LegacyEntitlement {
    private DrmTodayEntitlementUpfront drmTodayEntitlement;
    private String offerId;
    private String status;
    private String titleId;

    public Entitlement getEntitlement() {
        return drmTodayEntitlement;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getStatus() {
        return status;
    }

    public String getTitleId() {
        return titleId;
    }
}
