/*
 * Builds a SeriesContentHolder for one series and reports progress to a SeriesDataLoaderListener.
 * The constructor stores the series and looks up program-library metadata from the category id.
 * loadSeriesContent then reports the series root, turns each season item into an empty
 * SeriesSeason and calls seriesSeasonsLoaded. Episodes are fetched afterwards with
 * loadSeasonEpisodes, which asks a content provider for a range. In the provider's callback it
 * either fills a given season or groups the results into new seasons by season number.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.content.Context;

import com.welvofen.privirel.ng.model.ContentProviderFactory;
import com.welvofen.privirel.ng.model.MetaFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Content;
import privirel.ng.data.SeriesContent;
import privirel.ng.data.VodContent;

public class SeriesDataLoader {

    private static final String TAG = "SeriesDataLoader";

    private SeriesContent parentCategory;
    private long svodCategoryId;
    private SeriesDataLoaderListener listener;
    /**
     * The single holder this loader fills; each load call appends seasons to it, and nothing
     * clears seasons added earlier.
     */
    private SeriesContentHolder seriesContentHolder = new SeriesContentHolder();

    public SeriesDataLoader(SeriesContent category, long categoryId, SeriesDataLoaderListener listener, Context context) {
        // Both must be non-null, so a missing category or listener fails at construction rather
        // than in a later callback.
        if (category == null || listener == null) {
            throw new NullPointerException("null parent category or listener");
        }
        parentCategory = category;
        svodCategoryId = categoryId;
        this.listener = listener;
        seriesContentHolder.setSeriesContent(category);

        // Load the svod category meta data, if applicable
        seriesContentHolder.setProgramLibraryMetadata(MetaFactory.categoryIdToProgramLibraryMetaData(categoryId));
    }

    public void loadSeriesContent(final Context context) {
        // Assigns again the same series item the constructor set, then runs the season chain
        // synchronously on the calling thread.
        seriesContentHolder.setSeriesContent(parentCategory);
        seriesHasMovies();
    }

    private void seriesHasMovies() {
        // The listener hears about the root before any season is built.
        listener.seriesRootLoaded(parentCategory);
        loadSeriesEpisodes();
    }

    private void loadSeriesEpisodes() {
        List<? extends SeriesContent> ss = parentCategory.getSeasons();

        // The category id matters only when the series has no season items.
        if (Utility.isEmpty(ss)) {
            // In these special categories the series itself acts as its only season
            if (svodCategoryId == 9223372036854775806L || svodCategoryId == 9223372036854775805L) {
                ArrayList<SeriesContent> series = new ArrayList<SeriesContent>();
                series.add(parentCategory);
                ss = series;
            }
        }

        // If the season list is empty and the id matches neither value, no season is added, yet
        // seriesSeasonsLoaded still fires.
        for (SeriesContent s : ss) {
            SeriesContentHolder.SeriesSeason season = new SeriesContentHolder.SeriesSeason();
            season.setSeasonContent(s);
            season.setName(s.getTitle());

            Integer seasonNumber = s.getSeasonNumber();
            // A null season number leaves the season at 0, the int default.
            if (seasonNumber != null) {
                season.setSeasonNumber(seasonNumber);
            }

            seriesContentHolder.addSeason(season);
        }

        // Seasons created here have no episodes and allEpisodesLoaded false; loadSeasonEpisodes
        // fills them later.
        listener.seriesSeasonsLoaded();
    }

    /**
     * Returns false only when no provider exists for the season. True means the offset and length
     * were handed to the provider, and results reach the listener whenever the provider calls
     * back.
     */
    public boolean loadSeasonEpisodes(final SeriesContent seasonContent,
                                         final SeriesContentHolder.SeriesSeason existingSeason,
                                         final int offset, final int length) {

        ContentProvider provider = ContentProviderFactory.getSeasonContentProvider(seasonContent, seriesContentHolder.getProgramLibraryMetadata());

        // Sanity check of provider
        if (provider == null) {
            Utility.Log.e(TAG, "loadSeasonEpisodes: null provider!");
            return false;
        }

        provider.getContent(offset, length, new ContentProvider.ContentListener() {

            @Override
            public void contentReceived(List<? extends Content> content) {

                // With an existing season, episodes are appended in received order without
                // sorting, and the count passed on is the size of this batch, not the season's
                // total.
                if (existingSeason != null) {
                    // Add episodes to existing season
                    for (Content c : content) {
                        // Every item is cast to VodContent; an item of any other type would throw
                        // ClassCastException.
                        addEpisodeToSeason((VodContent)c, existingSeason);
                    }

                    listener.seasonLoaded(existingSeason, content.size());
                } else {
                    List<SeriesContentHolder.SeriesSeason> seasons = new ArrayList<>();

                    // Add episodes by creating seasons when needed
                    for (Content c : content) {
                        VodContent vod = (VodContent) c;

                        SeriesContentHolder.SeriesSeason season = null;

                        // Linear search over the seasons built from this batch only; e.g. episodes
                        // from seasons 2, 1, 2 produce two seasons, season 2 first and then season
                        // 1.
                        for (SeriesContentHolder.SeriesSeason s : seasons) {
                            if (vod.getSeason() == s.getSeasonNumber()) {
                                season = s;
                            }
                        }

                        // Create season
                        if (season == null) {
                            season = new SeriesContentHolder.SeriesSeason();
                            season.setSeasonNumber(vod.getSeason());
                            seasons.add(season);
                        }

                        // Add the episode to season
                        addEpisodeToSeason(vod, season);
                    }


                    // Add seasons to holder and notify of them being loaded
                    for (SeriesContentHolder.SeriesSeason s : seasons) {
                        // Each batch is treated as the complete episode set of the seasons it
                        // creates.
                        s.setAllEpisodesLoaded(true);

                        // Sorts by episode number through SeriesEpisode.compareTo.
                        Collections.sort(s.getEpisodes());

                        // Appended after any seasons already in the holder, in the order they
                        // first appeared in the batch.
                        seriesContentHolder.addSeason(s);
                    }

                    // Fires once before the per-season calls, so the listener sees the new seasons
                    // before their episode counts.
                    listener.seriesSeasonsLoaded();

                    for (SeriesContentHolder.SeriesSeason s : seasons) {
                        listener.seasonLoaded(s, s.getEpisodes().size());
                    }
                }

            }
        });

        return true;
    }


    /**
     * Wraps the vod into an episode with a zero bookmark and adds it to the season.
     *
     * @param vod to add to season
     * @param season to add the episode to
     */
    private void addEpisodeToSeason(VodContent vod, SeriesContentHolder.SeriesSeason season) {

        SeriesContentHolder.SeriesSeason.SeriesEpisode episode = new SeriesContentHolder.SeriesSeason.SeriesEpisode();
        episode.setBookmark(0);
        // setVodContent also builds the icon helper, so the episode is complete before it joins
        // the season.
        episode.setVodContent(vod);

        season.addEpisode(episode);
    }


    public SeriesContentHolder getSeriesContentHolder() {
        return seriesContentHolder;
    }


    public interface SeriesDataLoaderListener {

        void seriesRootLoaded(SeriesContent sc);

        void seriesSeasonsLoaded();

        void seasonLoaded(SeriesContentHolder.SeriesSeason season, int episodeCount);

    }

}
