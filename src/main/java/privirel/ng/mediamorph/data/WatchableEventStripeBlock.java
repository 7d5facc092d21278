/*
 * A stripe block that overrides getContent to return its paged event content resource.
 */
package privirel.ng.mediamorph.data;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class WatchableEventStripeBlock extends WatchableStripeBlock
{
    private WatchableEventContentAsyncResource content;

    @Override
    public AsyncResource<Content> getContent()
    {
        return content;
    }
}
