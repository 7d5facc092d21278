/*
 * HAL block for a marketing panel: title, subtitle, two paragraphs, default and mobile image
 * links, a main GroupLink, a list of CRM products, a flag for showing a trailer, and the featured
 * watchable as an async resource. All values are returned exactly as stored.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class MarketingViewBlock extends Block {
    /**
     * Returned as WatchableAsyncResource itself rather than widened to a generic AsyncResource.
     */
    private WatchableAsyncResource content;
    private List<CFCrmProduct> crmProducts;
    private GroupLink mainLink;
    private Link marketingImage;
    private Link marketingImageMobile;
    private String paragraph1;
    private String paragraph2;
    /**
     * A primitive, so it defaults to false when not set.
     */
    private boolean showTrailer;
    private String subTitle;
    private String title;

    public WatchableAsyncResource getContent() {
        return content;
    }

    public List<CFCrmProduct> getCrmProducts() {
        return crmProducts;
    }

    public GroupLink getMainLink() {
        return mainLink;
    }

    public Link getMarketingImage() {
        return marketingImage;
    }

    public Link getMarketingImageMobile() {
        return marketingImageMobile;
    }

    public String getParagraph1() {
        return paragraph1;
    }

    public String getParagraph2() {
        return paragraph2;
    }

    public boolean getShowTrailer() {
        return showTrailer;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }
}
