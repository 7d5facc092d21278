/*
 * Read-only data holder for a grid block of videos: a title, sort options, an item style and a
 * content resource. No field has a setter here, and getContent returns the content field typed as
 * the wider AsyncResource<Content>.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

/**
 * A block containing a grid of video blocks.
 */
@HalResource
public class WatchableGridBlock extends Block {

    private String title;
    private ContentAsyncResource content;
    private List<SortOption> sortOptions;
    private ItemBlockStyle itemBlockStyle;

    public AsyncResource<Content> getContent() {
        return content;
    }

    public ItemBlockStyle getItemBlockStyle() {
        return itemBlockStyle;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public String getTitle() {
        return title;
    }
}
