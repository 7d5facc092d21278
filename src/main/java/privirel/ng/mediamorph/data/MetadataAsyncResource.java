/*
 * Package-private async resource whose load fetches the Metadata at a path with a single call on
 * the inherited api.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;

import privirel.ng.hal.AsyncResource;

class MetadataAsyncResource extends AsyncResource<Metadata> implements Serializable {
    @Override
    protected Single<Metadata> callApi(String path) {
        return api.getMetadata(path);
    }
}
