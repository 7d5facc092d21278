/*
 * Block variant, marked as a HAL resource, that adds a title, a subtitle, a description, a
 * background image link and a list of Action buttons to the base block fields. It has getters only
 * and no setters for these fields.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class ActionHeroBlock extends Block {
    private List<Action> actionButtons;
    private Link backgroundImage;
    private String description;
    private String subtitle;
    private String title;

    public List<Action> getActionButtons() {
        return this.actionButtons;
    }

    public Link getBackgroundImage() {
        return this.backgroundImage;
    }

    public String getDescription() {
        return this.description;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getTitle() {
        return this.title;
    }
}
