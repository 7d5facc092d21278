/*
 * A read-only data holder for a category: its type, its id, its PlayGenre list, and series and
 * program counts. It has no setters, so its values come only from field-level population.
 */
package privirel.ng.data.play;

import java.util.List;

public class PlayCategory {

    private String type;
    private String id;
    private List<PlayGenre> genres;
    private int seriesCount;
    private int programCount;

    public List<PlayGenre> getGenres() {
        return genres;
    }

    public String getId() {
        return id;
    }

    public int getProgramCount() {
        return programCount;
    }

    public int getSeriesCount() {
        return seriesCount;
    }

    public String getType() {
        return type;
    }
}
