/*
 * Serializable announcement with a title, a description, a publish Date, an image URL, a templated
 * scaler image href and a list of BulletinAction entries.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Represents a bulletin (announcement).
 */
public class Bulletin implements Serializable {
    private List<BulletinAction> actions;
    private String description;
    private String id;
    private String imageUrl;
    private Date published;
    private String templatedScalerImageHref;
    private String title;

    public List<BulletinAction> getActions() {
        return actions;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Date getPublished() {
        return published;
    }

    /**
     * The image URL and the templated scaler href are the only fields with setters, so they can be
     * filled in or replaced after the bulletin is built, while the other fields stay read-only.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getTemplatedScalerImageHref() {
        return templatedScalerImageHref;
    }

    public void setTemplatedScalerImageHref(String templatedScalerImageHref) {
        this.templatedScalerImageHref = templatedScalerImageHref;
    }

    public String getTitle() {
        return title;
    }
}
