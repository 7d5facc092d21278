package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;
import java.util.List;

import privirel.ng.hal.AsyncResource;

/**
 * List of {@link Person}s that can be updated asynchronously
 */
class PersonListAsyncResource extends AsyncResource<List<Person>> implements Serializable
{

    /**
     * Loads the cast list from the given HAL link URL.
     */
    @Override
    protected Single<List<Person>> callApi(String url)
    {
        return api.getCastList(url);
    }
}
