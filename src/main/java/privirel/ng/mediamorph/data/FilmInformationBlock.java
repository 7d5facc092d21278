/*
 * HAL resource class for a film's information block. It adds nothing to WatchableInformationBlock
 * except its own class.
 */
package privirel.ng.mediamorph.data;

import privirel.ng.hal.HalResource;

@HalResource
public class FilmInformationBlock extends WatchableInformationBlock {
}
