/*
 * HAL block for a partner activation banner: a colour, texts for the banner and its confirmation
 * dialog, a marketing image link and a Service. The button text and description prefer their
 * mobile variants and fall back to the general ones.
 */
package privirel.ng.mediamorph.data;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class PartnerActivationBanner extends Block {
    private String bannerColor;
    private String buttonText;
    private String mobileButtonText;
    private String mobileCancelButtonText;
    private String confirmationDialogDescription;
    private String description;
    private String mobileDescription;
    private String dialogTitle;
    private Link marketingImage;
    private Service service;

    public String getBannerColor() {
        return bannerColor;
    }

    public String getButtonText() {
        // mobileButtonText wins whenever it is non-null, even if empty, and buttonText is only the
        // fallback. For example, null and "Activate" returns "Activate".
        return mobileButtonText == null ? buttonText : mobileButtonText;
    }

    public String getCancelButtonText() {
        // There is no fallback here, since no general cancel text field exists, so this returns
        // null when the mobile value is absent.
        return mobileCancelButtonText;
    }

    public String getConfirmationDialogDescription() {
        return confirmationDialogDescription;
    }

    public String getDescription() {
        // Same rule as the button text: mobileDescription is used whenever it is non-null, and
        // description only when it is null.
        return mobileDescription == null ? description : mobileDescription;
    }

    public String getDialogTitle() {
        return dialogTitle;
    }

    public Link getMarketingImageLink() {
        return marketingImage;
    }

    public Service getService() {
        return service;
    }
}
