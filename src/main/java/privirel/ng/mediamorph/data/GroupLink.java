/*
 * Serializable link entry holding an href, target, title, a link type (view link or hyperlink), an
 * active flag that defaults to false, and a nullable update-navigation flag.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class GroupLink implements Serializable {
    public enum LinkType {
        VIEW_LINK,
        HYPERLINK
    }

    private String href;
    private LinkType linkType;
    private String target;
    private String title;
    private boolean active = false;

    /**
     * Boxed, so it can be null when not provided. Unboxing a null value to boolean throws a
     * NullPointerException.
     */
    private Boolean updateNavigation;

    public GroupLink() {
    }

    /**
     * This constructor leaves linkType null, so isSupportedLinkType returns false for links built
     * here.
     */
    public GroupLink(String href, String title, Boolean updateNavigation) {
        this.href = href;
        this.title = title;
        this.updateNavigation = updateNavigation;
    }

    public String getHref() {
        return href;
    }

    public LinkType getLinkType() {
        return linkType;
    }

    public String getTarget() {
        return target;
    }

    public String getTitle() {
        return title;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Because the enum has only these two values, this returns false only when linkType is null.
     */
    public boolean isSupportedLinkType() {
        return (getLinkType() == LinkType.VIEW_LINK || getLinkType() == LinkType.HYPERLINK);
    }

    public Boolean isUpdateNavigation() {
        return updateNavigation;
    }
}
