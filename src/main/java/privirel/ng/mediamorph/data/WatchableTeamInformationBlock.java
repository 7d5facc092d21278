/*
 * Wraps a single resource that loads team information for a watchable event. It is exposed as
 * AsyncResource<WatchableEventTeamInfo> and has no setter.
 */
package privirel.ng.mediamorph.data;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

/**
 * A block that contains teams for watchable.
 */
@HalResource
public class WatchableTeamInformationBlock extends Block {
    private WatchableEventTeamInfoAsyncResource content;

    public AsyncResource<WatchableEventTeamInfo> getWatchableEventTeamInfo() {
        return content;
    }
}
