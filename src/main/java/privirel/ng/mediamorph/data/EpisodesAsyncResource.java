/*
 * Loads one page of Episodes for a path. The page is chosen from an episode index, which must be
 * set through startingFromEpisode before the load runs.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;

import privirel.ng.hal.AsyncResource;
import privirel.ng.restapi.ApiUtils;

class EpisodesAsyncResource extends AsyncResource<Episodes> implements Serializable {
    private int fromIndex = 0; // Same as fromEpisode

    @Override
    protected Single<Episodes> callApi(String path) {
        // The page size is fixed at 40, so integer division maps the index to a zero-based page.
        // For example, episode 85 gives page 2, which covers episodes 80 to 119.
        int startPage = fromIndex / 40;
        return api.getEpisodes(path, 40, startPage).compose(ApiUtils.request("Get episodes"));
    }

    /**
     * Returns this so the index can be set in a chain before loading.
     */
    public EpisodesAsyncResource startingFromEpisode(int fromEpisode) {
        this.fromIndex = fromEpisode;
        return this;
    }
}
