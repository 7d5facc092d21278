/*
 * Async resource whose callApi fetches a bulletin collection from the given href through the api
 * object it inherits.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import privirel.ng.hal.AsyncResource;

// Lazy-loading Bulletin Collection.
public class BulletinListAsyncResource extends AsyncResource<List<Bulletin>> {
    @Override
    protected Single<List<Bulletin>> callApi(String href) {
        return api.getBulletinCollection(href);
    }
}
