/*
 * Serializable, read-only data for one team in an event: id, name, short name, abbreviation,
 * colour string, images, and whether it is the home or away side. There are no setters, so values
 * arrive through reflection or stay at their defaults.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

public class EventTeam implements Serializable {
    private String abbr;
    private long id;
    private List<Image> images;
    private String name;
    private String shortName;
    private String teamColor;
    private Type type;

    /**
     * The team's side in the event. The type field is null when it was never set.
     */
    public enum Type {
        HOME_TEAM,
        AWAY_TEAM
    }

    public String getAbbr() {
        return abbr;
    }

    public long getId() {
        return id;
    }

    public List<Image> getImages() {
        return images;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public String getTeamColor() {
        return teamColor;
    }

    public Type getType() {
        return type;
    }
}
