/*
 * Loads one Image for an id by handing callApi to api.getImage, yielding an RxJava Single.
 */
package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;

import privirel.ng.hal.AsyncResource;

class ImageAsyncResource extends AsyncResource<Image> implements Serializable {

	@Override
	protected Single<Image> callApi(String id) {
		return api.getImage(id);
	}
}
