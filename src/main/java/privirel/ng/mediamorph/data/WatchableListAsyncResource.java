/*
 * Loads the list of watchables for a signed ticket through the inherited api.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.restapi.ApiUtils;

public class WatchableListAsyncResource extends AsyncResource<List<Watchable>>  {
    @Override
    protected Single<List<Watchable>> callApi(String signedTicket) {
        // ApiUtils.request delivers the result on the main thread, retries through the network
        // observer and logs failures as "Get watchables error".
        return api.getWatchables(signedTicket).compose(ApiUtils.request("Get watchables"));
    }
}
