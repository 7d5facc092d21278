/*
 * Read-only holder for where an item sits in a series: its episode and season numbers, the series
 * id and name, and the episode and season totals.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class SeriesData
	implements Serializable
{
	/**
	 * The int fields read 0 when they were never set, so 0 cannot be told apart from a missing
	 * number.
	 */
	private int episodeNumber;
	private int seasonNumber;
	private String seriesId;
	private String seriesName;
	private int totalEpisodeCount;
	private int totalSeasonCount;

	public int getEpisodeNumber() {

		return episodeNumber;
	}

	public int getSeasonNumber() {

		return seasonNumber;
	}

	public String getSeriesId() {

		return seriesId;
	}

	public String getSeriesName() {

		return seriesName;
	}

	public int getTotalEpisodeCount() {

		return totalEpisodeCount;
	}

	public int getTotalSeasonCount() {

		return totalSeasonCount;
	}
}
