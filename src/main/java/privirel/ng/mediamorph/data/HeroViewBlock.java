/*
 * HAL block for a hero banner: title, subtitle, default and mobile background image links, a plain
 * link URL and a GroupLink main link. None of the fields has a setter.
 */
package privirel.ng.mediamorph.data;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class HeroViewBlock extends Block {
    private Link backgroundImage;
    /**
     * A separate mobile image link. Nothing here falls back to backgroundImage when it is null.
     */
    private Link backgroundImageMobile;
    private String linkUrl;
    private GroupLink mainLink;
    private String subTitle;
    private String title;

    public Link getBackgroundImage() {
        return backgroundImage;
    }

    public Link getBackgroundImageMobile() {
        return backgroundImageMobile;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public GroupLink getMainLink() {
        return mainLink;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getTitle() {
        return title;
    }
}
