/*
 * Serializable, read-only product entry with display texts (name, description, action title and
 * price unit), an internal name, a visibility string, and numeric CRM product and campaign ids.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * Represents a subscription product.
 */

public class CFCrmProduct implements Serializable {
    private String actionTitle;
    private String description;
    private String internalName;
    private String name;
    private String priceUnit;
    private String visibility;
    /**
     * These ids are primitive ints, so they read as 0 when never assigned, unlike the nullable
     * Integer ids of CrmProduct.
     */
    private int crmCampaignId;
    private int crmProductId;

    public String getActionTitle() {
        return actionTitle;
    }

    public int getCrmCampaignId() {
        return crmCampaignId;
    }

    public int getCrmProductId() {
        return crmProductId;
    }

    public String getDescription() {
        return description;
    }

    public String getInternalName() {
        return internalName;
    }

    public String getName() {
        return name;
    }

    public String getPriceUnit() {
        return priceUnit;
    }

    public String getVisibility() {
        return visibility;
    }
}
