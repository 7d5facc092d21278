/*
 * Serializable holder of the subscription products behind one action, plus a main link entry. The
 * one-argument constructor sets only the product list, and nothing here assigns the link.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

public class Action implements Serializable {
    private List<CFCrmProduct> crmProducts;
    private GroupLink mainLinkEntry;

    public Action() {
    }

    public Action(List<CFCrmProduct> crmProducts) {
        this.crmProducts = crmProducts;
    }

    public List<CFCrmProduct> getCrmProducts() {
        return crmProducts;
    }

    public GroupLink getMainLinkEntry() {
        return mainLinkEntry;
    }
}
