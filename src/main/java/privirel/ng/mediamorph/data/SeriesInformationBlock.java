/*
 * Information block for a series; it adds no members to WatchableInformationBlock, and the
 * HalResource annotation marks it as a HAL resource type.
 */
package privirel.ng.mediamorph.data;

import privirel.ng.hal.HalResource;

@HalResource
public class SeriesInformationBlock
	extends WatchableInformationBlock
{

}
