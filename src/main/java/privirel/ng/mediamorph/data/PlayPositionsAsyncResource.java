/*
 * Supplies the API call that AsyncResource uses to load a play-position list from a given URL.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.util.List;

import privirel.ng.hal.AsyncResource;

public class PlayPositionsAsyncResource extends AsyncResource<List<PlayPosition>> {

	@Override
	protected Single<List<PlayPosition>> callApi(String url) {
		return api.getPlaypositions(url);
	}
}
