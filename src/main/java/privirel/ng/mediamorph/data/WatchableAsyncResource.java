/*
 * An AsyncResource that fetches a single Watchable. createForLink builds a ready resource from a
 * bare link string by setting its self link and taking the API from the application's view API.
 * callApi then requests the watchable at a link.
 */
package privirel.ng.mediamorph.data;

import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.Link;

public class WatchableAsyncResource extends AsyncResource<Watchable> implements Serializable
{
    public static WatchableAsyncResource createForLink(String link)
    {
        WatchableAsyncResource resource = new WatchableAsyncResource();
        resource.self = new Link(link);
        resource.api = PrivirelApplication.getInstance().getViewApi().getApi();
        return resource;
    }

    @Override
    protected Single<Watchable> callApi(String link)
    {
        return api.getWatchable(link);
    }
}
