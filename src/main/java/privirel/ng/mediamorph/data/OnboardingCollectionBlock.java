/*
 * HAL block grouping onboarding content as a list of Block items. It holds them in a
 * BlockListAsyncResource and exposes them as a generic AsyncResource.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class OnboardingCollectionBlock extends Block implements Serializable {
    private BlockListAsyncResource blocks;

    public AsyncResource<List<Block>> getBlocks() {
        return blocks;
    }
}
