/*
 * A serializable HAL block with a title, an item block style and event content. The content comes
 * from the paged, start-time-sorted resource that the event stripe block also uses.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource
public class WatchableEventVerticalListBlock extends Block implements Serializable
{
    private String title;
    private ItemBlockStyle itemBlockStyle;
    private WatchableEventContentAsyncResource content;

    public AsyncResource<Content> getContent()
    {
        return content;
    }

    public ItemBlockStyle getItemBlockStyle()
    {
        return itemBlockStyle;
    }

    public String getTitle()
    {
        return title;
    }
}
