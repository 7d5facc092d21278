/*
 * Promotion block that carries text (description and plot), a flag for hiding the trailer, and a
 * lazily loaded Watchable, which getWatchable returns from the content field.
 */
package privirel.ng.mediamorph.data;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class SeriesPromotionBlock
	extends Block
{

	private String description;
	private boolean hideTrailer;
	private String plot;
	/**
	 * Held as the concrete async resource type, but exposed only as AsyncResource<Watchable>.
	 */
	private WatchableAsyncResource content;

	public String getDescription() {

		return description;
	}

	public boolean getHideTrailer() {

		return hideTrailer;
	}

	public String getPlot() {

		return plot;
	}

	public AsyncResource<Watchable> getWatchable() {

		return content;
	}
}
