/*
 * Loads a Seasons resource from a link URL by asking the api for the first page: 40 items from
 * offset 0.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;

import privirel.ng.hal.AsyncResource;

class SeasonsAsyncResource
	extends AsyncResource<Seasons>
	implements Serializable
{
	@Override
	protected Single<Seasons> callApi(String url) {

		// The fixed page size of 40 at offset 0 fetches only the first page; later pages come
		// through Seasons paging.
		return api.getSeasons(url, 40, 0);
	}
}
