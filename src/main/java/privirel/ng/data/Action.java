/*
 * Holds an action's id, title id, title URL and ActionType behind getters, alongside seven public
 * string constants. No code here assigns the fields, so each getter returns whatever was set from
 * outside, or null.
 */
package privirel.ng.data;

public class Action {
    public static final String CMORE = "cmore";
    public static final String EVV = "evv";
    public static final String AITIO = "aitio";
    public static final String AREENA = "areena";
    public static final String HBO = "hbo";
    public static final String SF_KIDS = "lapset";
    public static final String RENTALS = "rentals";
    private String id;
    private String name;
    private String titleId;
    private String titleUrl;
    private ActionType type;

    /**
     * If no type was ever set, getActionType returns null.
     */
    public enum ActionType {
        goToApplication,
        goToChannel
    }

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
