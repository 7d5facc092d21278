/*
 * Exposes the HAL content resource through which the play-position list is loaded asynchronously.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class PlayPositions
{

	private PlayPositionsAsyncResource content;

	public AsyncResource<List<PlayPosition>> getPlaypositions()
	{
		return content;
	}

}
