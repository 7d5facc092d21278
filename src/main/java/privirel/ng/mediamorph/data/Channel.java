package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * Channel included in a product: its name and logo URL.
 */
public class Channel implements Serializable {
    /**
     * Holds the URL of the logo, not image data.
     */
    private String logo;
    private String name;

    public String getLogo() {
        return logo;
    }

    public String getName() {
        return name;
    }
}
