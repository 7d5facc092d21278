/*
 * Utilities for the play screens: pick a banner thumbnail to suit a target width, build a display
 * title from a program's series season and episode using string resources, and map a genre type to
 * the string resource for its category heading.
 */
package com.welvofen.privirel.ng.ui.play;

import android.content.res.Resources;
import android.text.TextUtils;

import com.welvofen.privirel.R;

import java.util.List;

import privirel.ng.data.Series;
import privirel.ng.data.Thumbnail;
import privirel.ng.data.play.PlayGenre;
import privirel.ng.data.play.PlayItem;
import privirel.ng.data.play.PlayProgram;

public abstract class PlayUtils {

    /**
     * Returns null when width is zero or negative or the list is empty. The first thumbnail is
     * always taken, and a later one replaces it when three quarters of its width is below the
     * target and it is wider than the current choice. Example: target 400 with widths 300, 500,
     * 600 gives 300, then 500 (375 < 400), and 600 is skipped (450 is not below 400).
     */
    public static Thumbnail chooseBannerImage(List<Thumbnail> thumbnails, int width) {
        Thumbnail selected = null;
        if (width <= 0) {
            return null;
        }
        for (Thumbnail t : thumbnails) {
            if (selected == null || ((t.getWidth() * 0.75 < width) && t.getWidth() > selected.getWidth())) {
                selected = t;
            }
        }
        return selected;
    }

    private static String getEpisode(Series series, String title, Resources res) {
        String result;
        int res_id = 0;
        // Zero or negative numbers count as absent. All three format strings receive season,
        // episode and title in that order, so each string uses only the arguments it needs; with
        // neither number present the title is returned unchanged.
        if (series.getEpisode() > 0 && series.getSeason() > 0) {
            res_id = R.string.play_season_episode_title;
        } else if (series.getEpisode() > 0) {
            res_id = R.string.play_episode_title;
        } else if (series.getSeason() > 0) {
            res_id = R.string.play_season_title;
        }
        if (res_id == 0) {
            result = title;
        } else {
            result = res.getString(res_id, series.getSeason(), series.getEpisode(), title);
        }
        return result;
    }

    public static String getTitle(PlayItem item, Resources res) {
        // The item must be a PlayProgram; any other PlayItem throws ClassCastException here.
        Series series = ((PlayProgram) item).getSeries();
        String title = item.getTitle();
        if (series != null) {
            // A non-empty series title takes the place of the item's own title before the season
            // and episode are added.
            if (! TextUtils.isEmpty(series.getTitle())) {
                title = series.getTitle();
            }
            title = getEpisode(series, title, res);
        }
        return title;
    }

    public static int selectTitle(PlayGenre genre) {
        String type = genre.getType();
        int title;
        // Only the exact values "movie" and "all" have their own headings, and any other type
        // falls back to the series-genre heading. A null type throws here.
        if (type.equals("movie")) {
            title = R.string.play_movie_category;
        } else if (type.equals("all")) {
            title = R.string.play_recent_category;
        } else {
            title = R.string.play_title_series_genre;
        }
        return title;
    }


}
