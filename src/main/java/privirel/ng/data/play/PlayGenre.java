/*
 * A Genre subtype that adds a type string and series and program counts, with a factory for a
 * catch-all entry.
 */
package privirel.ng.data.play;

import privirel.ng.data.Genre;

public class PlayGenre extends Genre {

    private String type;
    private int seriesCount;
    private int programCount;

    public PlayGenre() {
        super();
    }

    public PlayGenre(long id, String name, String type) {
        super(id, name);
        this.type = type;
    }

    /**
     * Builds the catch-all entry with id -1 and with both name and type set to "all"; its counts
     * stay 0.
     */
    public static PlayGenre recent() {
        return new PlayGenre(-1L, "all", "all");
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
