package privirel.ng.mediamorph.data;

import java.io.Serializable;

/**
 * Sport or series of an event: its name and the background colour used for it, as a colour
 * string such as "#1a2b3c".
 */
public class EventInfo implements Serializable {
    /**
     * Kept as the string received and not parsed here, so an invalid colour passes through.
     */
    private String backgroundColor;
    private String name;

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getName() {
        return name;
    }
}
