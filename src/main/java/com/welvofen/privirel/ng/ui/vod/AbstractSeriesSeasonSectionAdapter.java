package com.welvofen.privirel.ng.ui.vod;

import android.content.Context;
import android.os.Bundle;

import com.welvofen.privirel.ng.ui.SectionAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class for providing a season selector section.
 */
public abstract class AbstractSeriesSeasonSectionAdapter extends SectionAdapter.Section {
    /**
     * Fields are protected so that subclasses can store and restore the selection in saveStatus
     * and restoreStatus.
     */
    protected Context context = null;
    protected List<SeriesContentHolder.SeriesSeason> seasons = null;
    protected SeriesContentHolder.SeriesSeason selectedSeason = null;
    protected SeasonSelectionListener listener;

    /**
     * Constructor
     * @param listener What will be told to reflect season selections to
     * @param context Android context
     */
    public AbstractSeriesSeasonSectionAdapter(SeasonSelectionListener listener, Context context) {
        this.context = context;
        seasons = new ArrayList<>();
        this.listener = listener;
    }

    public abstract void saveStatus(Bundle savedInstanceState);
    public abstract void restoreStatus(Bundle savedInstanceState);

    /**
     * Adds a season.
     *
     * @param season season to be added
     */
    public void addSeason(SeriesContentHolder.SeriesSeason season) {
        // Duplicates, as judged by equals, are dropped. The list is re-sorted after each insert,
        // so it stays in the natural order of SeriesSeason.
        if(!seasons.contains(season)) {
            seasons.add(season);
            Collections.sort(seasons);
        }
    }

    /**
     * Nothing in this class ever sets this flag, so the section always reports exactly one row.
     */
    private boolean hidden = false;

    @Override
    public int getItemCount() {
        return hidden ? 0 : 1;
    }

    /**
     * This only records the choice; it does not call the listener.
     */
    public void seasonSelected(SeriesContentHolder.SeriesSeason season) {
        selectedSeason = season;
    }

    /**
     * Interface for season selection
     */
    public interface SeasonSelectionListener {
        /**
         * A season has been selected
         * @param season the season that got selected
         */
        void seasonSelected(SeriesContentHolder.SeriesSeason season);

    }
}
