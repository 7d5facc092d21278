/*
 * Extends Watchable for scheduled events, adding start, end and kickoff times, tags, a status and
 * event metadata with names and teams. Several inherited behaviours are redirected. The name comes
 * from the metadata, the description joins the plot and hashtags, the duration comes from the time
 * window, and the view definition comes from the event resource. Because getName is overridden,
 * inherited getters such as getContentName and getEpisodeName show the event name, while
 * getNameForLink and the analytics content name read the raw name field.
 */
package privirel.ng.mediamorph.data;

import android.text.TextUtils;

import com.welvofen.privirel.ng.model.Remindable;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

@HalResource()
public class WatchableEvent extends Watchable implements Remindable
{
    public enum State
    {
        LIVE,
        UPCOMING,
        PAST,
        UNDEFINED
    }

    /**
     * Separate from Watchable's private metadata field: getEventMetadata returns this one, while
     * the inherited getMetadata still reads the parent's field.
     */
    private EventMetadata metadata;
    private List<String> tags;
    private String subType;
    private Date startTime;
    private Date endTime;
    private Date kickoffTime;
    private String status;
    private ViewDefinitionAsyncResource event;

    /**
     * Events without a start time sort after any other item, returning 1 regardless of the
     * argument. Otherwise start times compare chronologically.
     */
    public int compareTo(Remindable remindable)
    {
        if (null == startTime)
        {
            return 1;
        }
        else
        {
            return startTime.compareTo(remindable.getStartTime());
        }
    }

    @Override
    public int compareTo(Object o)
    {
        // Any argument that is not a Remindable throws ClassCastException.
        return compareTo((Remindable) o);
    }

    @Override
    public Playable.ContentType getContentType()
    {
        return Playable.ContentType.WATCHABLE_EVENT;
    }

    /**
     * Combines the plot with hashtags. Plot "Final" with tags [a, b] gives "Final #a #b", tags
     * alone give "#a #b", and neither gives null.
     */
    @Override
    public String getDescription()
    {
        String plot = null;
        if (metadata != null && metadata.getPlot() != null)
        {
            plot = metadata.getPlot().getString();
        }

        if (!Utility.isEmpty(tags))
        {
            String tagsString = "#" + TextUtils.join(" #", tags);
            if (plot == null)
            {
                plot = tagsString;
            }
            else
            {
                plot += " " + tagsString;
            }
        }

        return plot;
    }

    @Override
    public int getDurationInSeconds()
    {
        // Both times are needed: 19:00 to 21:00 gives 7200 s. Otherwise the result is 0, and the
        // inherited runtime is not consulted.
        if (startTime != null && endTime != null)
        {
            return (int)((endTime.getTime() - startTime.getTime()) / 1000);
        }

        return 0;
    }

    @Override
    public Date getEndTime()
    {
        return endTime;
    }

    public EventMetadata getEventMetadata()
    {
        return metadata;
    }

    /**
     * Picks the metadata name when present. Otherwise it joins the short names of up to two teams
     * with " - ", such as "AAA - BBB". Without either, it uses the raw name field. Any teams after
     * the second are ignored.
     */
    public String getEventName()
    {
        String parsedName = null;
        if (null != metadata)
        {
            EventDescription nameObject = metadata.getName();
            if (null != nameObject)
            {
                return nameObject.getString();
            }
            else
            {
                List<EventTeam> teams = metadata.getTeams();
                if (!Utility.isEmpty(teams))
                {
                    StringBuilder eventNameBuilder = new StringBuilder();
                    for (int i = 0; i < 2 && i < teams.size(); i++)
                    {
                        if (i > 0)
                        {
                            eventNameBuilder.append(" - ");
                        }
                        eventNameBuilder.append(teams.get(i).getShortName());
                    }
                    parsedName = eventNameBuilder.toString();
                }
            }
        }

        // Reads the field, not getName, which would recurse because getName calls this method.
        String eventName = name;
        if (null != parsedName)
        {
            eventName = parsedName;
        }

        return eventName;
    }

    public Date getKickoffTime()
    {
        return kickoffTime;
    }

    /**
     * Like the team branch of getEventName, but with full team names and no fallback: returns null
     * without metadata or teams.
     */
    public String getLongTitleBasedOnTeams()
    {
        if (null != metadata)
        {
            List<EventTeam> teams = metadata.getTeams();
            if (!Utility.isEmpty(teams))
            {
                StringBuilder eventNameBuilder = new StringBuilder();
                for (int i = 0; i < 2 && i < teams.size(); i++)
                {
                    if (i > 0)
                    {
                        eventNameBuilder.append(" - ");
                    }
                    eventNameBuilder.append(teams.get(i).getName());
                }
                return eventNameBuilder.toString();
            }
        }

        return null;
    }

    @Override
    public String getName()
    {
        return getEventName();
    }

    public String getNameForLink()
    {
        // Returns the raw name field, bypassing the metadata-derived event name.
        return name;
    }

    @Override
    public String getPlayerAnalyticsContentName()
    {
        // Returns the raw name without the release year the parent appends.
        return name;
    }

    @Override
    public String getPlayerAnalyticsStreamType()
    {
        return "event";
    }

    @Override
    public String getPlayerAnalyticsSubPropertyId()
    {
        return "sport";
    }

    @Override
    public Date getStartTime()
    {
        return startTime;
    }

    /**
     * Computes the state against the current clock. LIVE is strictly between start and end,
     * UPCOMING is before start, and anything else, including the exact start and end instants, is
     * PAST. A missing time gives UNDEFINED.
     */
    public State getState()
    {
        if (startTime == null || endTime == null)
        {
            return State.UNDEFINED;
        }

        Instant now = Instant.now();
        Instant start = Instant.ofEpochMilli(startTime.getTime());
        Instant end = Instant.ofEpochMilli(endTime.getTime());
        if (now.isAfter(start) && now.isBefore(end))
        {
            return State.LIVE;
        }
        else if (now.isBefore(start))
        {
            return State.UPCOMING;
        }
        else
        {
            return State.PAST;
        }
    }

    public String getStatus()
    {
        return status;
    }

    public String getSubType()
    {
        return subType;
    }

    public List<String> getTags()
    {
        return tags;
    }

    @Override
    public AsyncResource<ViewDefinition> getViewDefinition()
    {
        // Returns the event view resource, ignoring the film and series views the parent would
        // choose.
        return event;
    }

    public void setEndTime(Date endTime)
    {
        this.endTime = endTime;
    }

    public void setEventMetadata(EventMetadata metadata)
    {
        this.metadata = metadata;
    }

    public void setKickoffTime(Date kickoffTime)
    {
        this.kickoffTime = kickoffTime;
    }

    public void setStartTime(Date startTime)
    {
        this.startTime = startTime;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setSubType(String subType)
    {
        this.subType = subType;
    }

    public void setTags(List<String> tags)
    {
        this.tags = tags;
    }
}
