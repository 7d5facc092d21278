/*
 * A pageable HAL resource of Watchable items. getData and getWatchables return the same async
 * list. The startLoad override removes any query string and fragment from the stored URL, then
 * asks the API for one page using the given page size and page number.
 */
package privirel.ng.mediamorph.data;

import android.net.Uri;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;
import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;
import privirel.ng.hal.PagingResource;
import privirel.ng.mediamorph.MediaMorphApi;

@HalResource
public class Episodes extends PagingResource<Episodes, Watchable> implements Serializable {
    private WatchableListAsyncResource watchables;

    @Override
    public AsyncResource<List<Watchable>> getData() {
        return watchables;
    }

    public AsyncResource<List<Watchable>> getWatchables() {
        return watchables;
    }

    @Override
    protected Single<Episodes> startLoad(MediaMorphApi api, String originalUrl, int pageSize, int pageNum) {
        Uri originalUri = Uri.parse(originalUrl);
        return api.getEpisodes(
                originalUri.getScheme() + "://" + originalUri.getAuthority() + originalUri.getPath(),
                pageSize,
                pageNum
        );
    }

}
