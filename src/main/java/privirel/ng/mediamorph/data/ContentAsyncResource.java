/*
 * Lazily loads a Content from a href. It strips the page and size query parameters and requests
 * with fixed arguments, and it remembers the href so onSuccess can use it as the self link when
 * the response has none.
 */
package privirel.ng.mediamorph.data;

import android.net.Uri;

import io.reactivex.rxjava3.core.Single;

import privirel.model.Utility;
import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.Link;

class ContentAsyncResource extends AsyncResource<Content> {
    private String requestHref;

    @Override
    protected Single<Content> callApi(String href) {
        // The href is stored before the call so that onSuccess uses it as it was given, including
        // any paging parameters that are stripped from the request.
        this.requestHref = href;
        Uri requestUri = Utility.removeUriQueryParameters(Uri.parse(href), "page", "size");
        return api.getContent(requestUri.toString(), 40, 0);
    }

    @Override
    public void onSuccess(Content content) {
        super.onSuccess(content);
        // Set self, since it may not be in response
        if (content.getSelf() == null) {
            // This only runs when the response carries no self link; a self link that is present
            // is kept.
            content.setSelf(new Link(requestHref));
        }
    }
}
