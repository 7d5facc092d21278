package privirel.ng.mediamorph.data;

import privirel.ng.hal.HalResource;

/**
 * Block of type "productMarketingBlock". It is parsed so that it is not taken for an unknown
 * block, but no view shows it.
 */
@HalResource
public class ProductMarketingBlock extends Block {

}
