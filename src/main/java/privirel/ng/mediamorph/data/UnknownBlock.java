package privirel.ng.mediamorph.data;

import privirel.ng.hal.HalResource;

@HalResource
public class UnknownBlock
	extends Block
{

	// unknown-block is presented when the block type returned by the service cannot be handled.
}
