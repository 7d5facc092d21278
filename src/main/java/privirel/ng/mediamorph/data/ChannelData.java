/*
 * Serializable channel selection data. It holds the full channel list, the chargeable and
 * customizable channel lists and their product-level variants, a chargeable channel price, the
 * number of customizable channels, and the counts of selected chargeable and customizable
 * channels.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

public class ChannelData implements Serializable {
    private List<Channel> channels;
    /**
     * The price is a primitive long, so it reads 0 when never assigned. This class does not fix
     * its unit.
     */
    private long chargeableChannelPrice;
    /**
     * The two protected lists can be reached from subclasses and same-package code, unlike the
     * private product-level lists and the full channel list.
     */
    protected List<Channel> chargeableChannels;
    private int customizableChannelCount;
    protected List<Channel> customizableChannels;
    private List<Channel> productChargeableChannels;
    private List<Channel> productCustomizableChannels;
    private int selectedChargeableChannelCount;
    private int selectedCustomizableChannelCount;

    public List<Channel> getChannels() {
        return channels;
    }

    public long getChargeableChannelPrice() {
        return chargeableChannelPrice;
    }

    public List<Channel> getChargeableChannels() {
        return chargeableChannels;
    }

    public int getCustomizableChannelCount() {
        return customizableChannelCount;
    }

    public List<Channel> getCustomizableChannels() {
        return customizableChannels;
    }

    public List<Channel> getProductChargeableChannels() {
        return productChargeableChannels;
    }

    public List<Channel> getProductCustomizableChannels() {
        return productCustomizableChannels;
    }

    public int getSelectedChargeableChannelCount() {
        return selectedChargeableChannelCount;
    }

    public int getSelectedCustomizableChannelCount() {
        return selectedCustomizableChannelCount;
    }
}
