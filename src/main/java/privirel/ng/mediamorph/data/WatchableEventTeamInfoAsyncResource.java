/*
 * An AsyncResource that fetches a WatchableEventTeamInfo for a link through the API's team-info
 * call.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;

import privirel.ng.hal.AsyncResource;

public class WatchableEventTeamInfoAsyncResource extends AsyncResource<WatchableEventTeamInfo> implements Serializable
{
    @Override
    protected Single<WatchableEventTeamInfo> callApi(String link)
    {
        return api.getWatchableEventTeamInfo(link);
    }
}
