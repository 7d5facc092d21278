/*
 * Gson-mapped live TV entitlement holding an id and a validity window, read only through its
 * getters.
 */
package privirel.ng.data;

import com.google.gson.annotations.SerializedName;

public class LiveEntitlement {
    @SerializedName("entitlementId")
    private int entitlementId;

    @SerializedName("validFrom")
    private int validFrom;

    @SerializedName("validTo")
    private int validTo;

    public LiveEntitlement() {
    }

    public int getEntitlementId() {
        return entitlementId;

    }
    /**
     * The int field is widened to long; its unit is not converted here.
     */
    public long getValidFrom() {
        return validFrom;
    }

    public long getValidTo() {
        return validTo;
    }


    @Override
    public String toString() {
        return "liveTv[" +
                "validFrom=" + validFrom +
                ",validTo=" + validTo +
                ",entitlementId=" + entitlementId +
                "]";
    }
}
