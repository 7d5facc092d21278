/*
 * Async resource whose load fetches the list of hero view blocks at a path with a single call on
 * the api inherited from AsyncResource.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;
import java.util.List;

import privirel.ng.hal.AsyncResource;

public class HeroViewBlocksAsyncResource extends AsyncResource<List<HeroViewBlock>> implements Serializable {
    @Override
    protected Single<List<HeroViewBlock>> callApi(String path) {
        return api.getHeroViewBlocks(path);
    }
}
