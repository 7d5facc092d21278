/*
 * Pages through event content for a link, sorted by start time, with a direction, a page size and
 * an optional time window replacing the link's own query values. Each successful load moves the
 * page counter on, so repeated loads step through pages. forceRefresh restarts from page 0, and
 * forceRequest refreshes through the parent without resetting the counter.
 */
package privirel.ng.mediamorph.data;

import android.net.Uri;

import com.welvofen.privirel.ng.model.DateFormatter;

import io.reactivex.rxjava3.core.Single;

import java.io.Serializable;
import java.time.Instant;
import java.util.Date;

import privirel.model.Utility;
import privirel.ng.hal.AsyncResource;

public class WatchableEventContentAsyncResource extends AsyncResource<Content> implements Serializable
{
    /**
     * Index of the page to request next, starting at 0.
     */
    private int nextPage = 0;
    private String direction = "asc";
    private int pageSize = 1000;
    private Instant startTime;
    private Instant endTime;

    @Override
    protected Single<Content> callApi(String link)
    {
        Uri requestUri = Uri.parse(link);
        // Removes these parameters so the values set on this resource replace any in the link
        // instead of being duplicated.
        requestUri = Utility.removeUriQueryParameters(requestUri, "page", "size", "sort", "dir", "startTime", "endTime");
        // nextPage advances only when a page loads, so a retry requests the same page again.
        final int page = nextPage;
        return api.getContent(requestUri.toString(), pageSize, page, "startTime", direction, startTime != null
                ? DateFormatter.formatToEventApiDate(new Date(startTime.toEpochMilli())) : null, endTime != null
                ? DateFormatter.formatToEventApiDate(new Date(endTime.toEpochMilli())) : null)
                .doOnSuccess(content -> nextPage = page + 1);
    }

    @Override
    public AsyncResource<Content> forceRefresh()
    {
        // Resetting before the parent refresh makes the reload start from the first page.
        nextPage = 0;
        return super.forceRefresh();
    }

    public AsyncResource<Content> forceRequest()
    {
        return super.forceRefresh();
    }

    /**
     * Copies only the API and the self link, so the copy starts at page 0 with "asc", size 1000
     * and no time window.
     */
    public WatchableEventContentAsyncResource makeSourceCopy()
    {
        WatchableEventContentAsyncResource resource = new WatchableEventContentAsyncResource();
        resource.api = api;
        resource.self = self;
        return resource;
    }

    public WatchableEventContentAsyncResource setDirection(String direction)
    {
        this.direction = direction;
        return this;
    }

    public WatchableEventContentAsyncResource setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
        return this;
    }

    public WatchableEventContentAsyncResource setTimeRange(Instant startTime, Instant endTime)
    {
        this.startTime = startTime;
        this.endTime = endTime;
        // Changing the window restarts paging from page 0.
        forceRefresh();
        return this;
    }
}
