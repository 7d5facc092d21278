/*
 * Seasons is a pageable HAL resource whose page data is a list of Watchable items held in the
 * watchables field. When a page is requested, startLoad rebuilds the given URL from only its
 * scheme, authority and path, then passes limit and offset to MediaMorphApi.getSeasons separately.
 * The Seasons returned by that call is the next page.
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
public class Seasons
	extends PagingResource<Seasons, Watchable>
	implements Serializable
{

	private WatchableListAsyncResource watchables;

	@Override
	public WatchableListAsyncResource getData() {

		return watchables;
	}

	public AsyncResource<List<Watchable>> getWatchables() {

		return watchables;
	}

	@Override
	protected Single<Seasons> startLoad(MediaMorphApi api, String url,
			int limit, int offset) {

		// Any query string or fragment on the URL is dropped, so paging comes only from the
		// explicit limit and offset arguments rather than from parameters left over in the link.
		Uri location = Uri.parse(url);

		return api.getSeasons(
				location.getScheme() + "://" + location.getAuthority()
						+ location.getPath(), limit, offset);
	}
}
