/*
 * A serializable holder for one team's data: the team, its sport entry and a list of series
 * entries, which getSeries returns from the allSeries field.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

public class WatchableEventTeamInfo implements Serializable
{
    private EventTeam team;
    private EventInfo sport;
    private List<EventInfo> allSeries;

    public List<EventInfo> getSeries()
    {
        return allSeries;
    }

    public EventInfo getSport()
    {
        return sport;
    }

    public EventTeam getTeam()
    {
        return team;
    }
}
