/*
 * Fetches a single WatchableEvent from its link through the API's event call. Used by the event
 * information block.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;

import privirel.ng.hal.AsyncResource;

public class WatchableEventAsyncResource extends AsyncResource<WatchableEvent> implements Serializable
{
    @Override
    protected Single<WatchableEvent> callApi(String link)
    {
        return api.getWatchableEvent(link);
    }
}
