/*
 * Read-only response that groups devices, available CRM products and current subscriptions, each
 * as a list that is null when never assigned.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

public class CrmProductServiceSubscriptionResponse {
    private List<Device> devices;
    private List<CrmProduct> products;
    private List<SubscribedCrmProduct> subscriptions;

    public List<Device> getDevices() {
        return devices;
    }

    public List<CrmProduct> getProducts() {
        return products;
    }

    public List<SubscribedCrmProduct> getSubscriptions() {
        return subscriptions;
    }
}
