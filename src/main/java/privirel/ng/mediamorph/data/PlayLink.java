/*
 * Pairs a stream resolution with the HAL link from which the play details for that resolution are
 * fetched.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

/**
 * Endpoint for playing Watchable
 */
@HalResource
public class PlayLink implements Serializable {

	private Quality resolution;
	private Link videoPlayDetails;

	public Quality getResolution() {
		return resolution;
	}

	public Link getVideoPlayDetails() {
		return videoPlayDetails;
	}
}
