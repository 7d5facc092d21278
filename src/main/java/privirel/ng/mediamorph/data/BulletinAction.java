/*
 * Serializable action attached to a bulletin, holding an id, a name, a target title id and URL,
 * and an action type.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class BulletinAction implements Serializable {
    /**
     * String constants for service names. The id field is a plain string, so nothing in this class
     * ties it to these values.
     */
    public static final String AREENA = "areena";
    public static final String EVV = "evv";
    public static final String HBO = "hbo";
    public static final String RENTALS = "rentals";
    private String id;
    private String name;
    private String titleId;
    private String titleUrl;
    private ActionType type;

    /**
     * There are two action kinds here: going to an application and going to a channel.
     */
    public enum ActionType {
        goToApplication,
        goToChannel
    }

    /**
     * Returns the type field even though the getter is named getActionType rather than getType.
     */
    public ActionType getActionType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getTitleId() {
        return titleId;
    }

    public String getTitleUrl() {
        return titleUrl;
    }
}
