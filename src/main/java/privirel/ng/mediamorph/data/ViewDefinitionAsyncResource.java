package privirel.ng.mediamorph.data;

import io.reactivex.rxjava3.core.Single;

import privirel.ng.hal.AsyncResource;

/**
 * Loads a ViewDefinition by passing the link URL straight to api.getView.
 */
class ViewDefinitionAsyncResource
	extends AsyncResource<ViewDefinition>
{
	@Override
	protected Single<ViewDefinition> callApi( String url ) {

		return api.getView( url );
	}
}
