/*
 * Holds an information block for one watchable: a list of action buttons and a resource for the
 * watchable. setContent replaces that resource and getWatchable returns it as
 * AsyncResource<Watchable>.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

/**
 * A block with info about and actions related to a watchable.
 */
@HalResource
public class WatchableInformationBlock extends Block {
    private WatchableAsyncResource content;
    private List<Action> actionButtons;

    public List<Action> getActionButtons() {
        return actionButtons;
    }

    /**
     * The getter is named for the watchable, but it returns the field called content, which is the
     * one setContent writes.
     */
    public AsyncResource<Watchable> getWatchable() {
        return content;
    }

    public void setContent(WatchableAsyncResource content) {
        this.content = content;
    }
}
