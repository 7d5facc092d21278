/*
 * HAL block holding a carousel of hero view blocks. It stores them as a
 * HeroViewBlocksAsyncResource but exposes them as a generic AsyncResource.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class HeroViewBlockCarousel extends Block {
    private HeroViewBlocksAsyncResource blocks;

    public AsyncResource<List<HeroViewBlock>> getBlocks() {
        return blocks;
    }
}
