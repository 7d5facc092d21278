/*
 * Serializable HAL block for one onboarding screen: a block id, title, description, a mobile
 * marketing image link, and two flags for showing the language selector and the login. Both flags
 * are primitive booleans, so they read false when unset. None of the fields has a setter.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class OnboardingBlock extends Block implements Serializable {
    private String blockId;
    private String description;
    private Link marketingImageMobile;
    private boolean showLanguageSelector;
    private boolean showLogin;
    private String title;

    public String getBlockId() {
        return blockId;
    }

    public String getDescription() {
        return description;
    }

    public Link getMarketingImageMobile() {
        return marketingImageMobile;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowLanguageSelector() {
        return showLanguageSelector;
    }

    public boolean isShowLogin() {
        return showLogin;
    }
}
