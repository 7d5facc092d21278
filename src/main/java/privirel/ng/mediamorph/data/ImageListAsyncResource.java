/*
 * Loads the list of Images for an id by handing callApi to api.getImageList, yielding an RxJava
 * Single.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;
import java.util.List;

import privirel.ng.hal.AsyncResource;

class ImageListAsyncResource extends AsyncResource<List<Image>> implements Serializable {

	@Override
	protected Single<List<Image>> callApi(String id) {
		return api.getImageList(id);
	}
}
