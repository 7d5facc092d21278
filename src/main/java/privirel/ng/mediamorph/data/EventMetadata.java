package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

/**
 * Metadata of a sport event: its name and plot, the series it belongs to and the teams playing.
 */
public class EventMetadata implements Serializable {
    /**
     * No field has an initial value, so each stays null unless the data sets it, the team list
     * included.
     */
    private EventDescription name;
    private EventDescription plot;
    private EventInfo series;
    private List<EventTeam> teams;

    public EventDescription getName() {
        return name;
    }

    public EventDescription getPlot() {
        return plot;
    }

    public EventInfo getSeries() {
        return series;
    }

    public List<EventTeam> getTeams() {
        return teams;
    }
}
