package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;
import java.util.List;

import privirel.ng.hal.AsyncResource;

/**
 * List of {@link Purchasable}s that can be updated asynchronously
 */
class PurchasableListAsyncResource extends AsyncResource<List<Purchasable>> implements Serializable
{

    /**
     * Fetches purchasable offers from the given HAL link URL.
     */
    @Override
    protected Single<List<Purchasable>> callApi(String url)
    {
        return api.getPurchasableList(url);
    }
}
