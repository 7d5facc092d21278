/*
 * Read-only view of a series: title, description, season count, genres, landscape cover and start
 * year.
 */
package privirel.ng.data.metadata;

import java.util.ArrayList;

import privirel.ng.data.Genre;

public interface SeriesMetadata {
    String getFullTitle();

    String getRoviDescription();

    int getSeasonCount();

    ArrayList<Genre> getGenres();

    RoviImage getLandscapeCover();

    int getStartYear();
}
