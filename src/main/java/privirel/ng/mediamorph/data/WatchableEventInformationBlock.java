/*
 * A HAL block holding a single event, fetched through its content resource, along with a list of
 * CFCrmProduct entries. getWatchable exposes the content field.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class WatchableEventInformationBlock extends Block
{
    private WatchableEventAsyncResource content;
    private List<CFCrmProduct> crmProducts;

    public List<CFCrmProduct> getCrmProducts()
    {
        return crmProducts;
    }

    public AsyncResource<WatchableEvent> getWatchable()
    {
        return content;
    }
}
