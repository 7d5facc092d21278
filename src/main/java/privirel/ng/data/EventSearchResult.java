/*
 * Search result for an event that adds a string id, a scrambled flag and a WatchableEvent to
 * SearchResult, each readable only through a getter.
 */
package privirel.ng.data;

import privirel.ng.mediamorph.data.WatchableEvent;

public class EventSearchResult extends SearchResult {
    private String idAsString;
    private boolean scrambled;
    private WatchableEvent watchableEvent;

    public String getIdAsString()
    {
        return idAsString;
    }

    public WatchableEvent getWatchableEvent()
    {
        return watchableEvent;
    }

    public boolean isScrambled()
    {
        return scrambled;
    }
}
