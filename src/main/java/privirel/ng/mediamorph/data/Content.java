/*
 * Paged HAL resource of watchables. getData and getWatchables both return the same lazily loaded
 * watchable list, and startLoad fetches one page of Content from the API.
 */
package privirel.ng.mediamorph.data;

import android.net.Uri;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;
import privirel.ng.hal.PagingResource;
import privirel.ng.mediamorph.MediaMorphApi;

@HalResource
public class Content extends PagingResource<Content, Watchable> implements Serializable {
    private static final String TAG = "Content";
    private WatchableListAsyncResource watchables;

    @Override
    public WatchableListAsyncResource getData() {
        return watchables;
    }

    public AsyncResource<List<Watchable>> getWatchables() {
        return watchables;
    }

    @Override
    protected Single<Content> startLoad(MediaMorphApi api, String href, int page, int size) {
        // Remove the paging params from request Uri
        String requestUri =
                Utility.removeUriQueryParameters(Uri.parse(href), "page", "size").toString();
        // Page and size are removed from the href and passed as separate arguments instead. For
        // example, a href ending in ?q=x&page=2&size=20 is sent as ?q=x with this call's own page
        // and size.
        return api.getContent(requestUri, page, size);
    }
}
