/*
 * Read-only view of series content: description, year, episode and season counts, the season
 * number, the list of seasons, and genres requested with a GenreLoadListener.
 */
package privirel.ng.data;

import java.util.List;

public interface SeriesContent extends Content {

	String getDescription();

	int getEpisodeCount();

	List<Genre> getGenres(GenreLoadListener callback);

	int getSeasonCount();

	Integer getSeasonNumber();

	List<? extends SeriesContent> getSeasons();

	int getYear();
}
