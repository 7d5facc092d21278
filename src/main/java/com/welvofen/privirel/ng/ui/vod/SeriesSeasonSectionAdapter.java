/*
 * Shows a series' seasons as a horizontal list of numbered items, nested inside one section row.
 * The inner SeasonItemAdapter reads the inherited seasons and selectedSeason directly, so it only
 * needs to be notified when they change. Tapping an item passes that item's bound season to the
 * listener. The nested list's hierarchy state is copied into listState when the outer row is
 * recycled and reapplied when the row is bound. saveStatus and restoreStatus move that state to
 * and from a Bundle under one key.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.PrivirelApplication;

/**
 * Horizontal season list view for {@link SeasonSelectionListener}
 */
public class SeriesSeasonSectionAdapter extends AbstractSeriesSeasonSectionAdapter {

    private SeasonItemAdapter adapter = null;

    /**
     * Saved view state of the nested list. It stays null until a row is recycled or state is
     * restored from a Bundle.
     */
    private SparseArray<Parcelable> listState;

    private class SeasonItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private class SeasonViewHolder extends RecyclerView.ViewHolder {
            TextView textView;
            /**
             * The season last bound to this holder. The click handler reads it when the click
             * happens, so a reused holder reports the season it currently shows.
             */
            SeriesContentHolder.SeriesSeason season;

            public SeasonViewHolder(View view) {
                super(view);

                textView = (TextView) view;
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.seasonSelected(season);
                        }
                    }
                });
            }

            public void update(SeriesContentHolder.SeriesSeason season) {
                this.season = season;

                // Shows only the season number, formatted with the app locale, for example season
                // 3 becomes "3".
                textView.setText(String.format(PrivirelApplication.getLocale(), "%1$d", season.getSeasonNumber()));
                // The selected state marks the current season. selectedSeason is dereferenced
                // here, so it has to be set before any item is bound.
                textView.setSelected(selectedSeason.equals(season));
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.subs_series_season_item, parent, false);

            SeasonViewHolder holder = new SeasonViewHolder(view);

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            SeasonViewHolder seasonViewHolder = (SeasonViewHolder) holder;
            seasonViewHolder.update(seasons.get(position));
        }

        @Override
        public int getItemCount() {
            // The count follows the shared seasons list directly, so any change to it needs the
            // notify call below.
            return seasons.size();
        }
    }

    private class SeriesSeasonViewHolder extends RecyclerView.ViewHolder {
        private RecyclerView list;

        public SeriesSeasonViewHolder(View itemView) {
            super(itemView);

            list = itemView.findViewById(R.id.series_season_list);
            // A horizontal layout that is not reversed, so season items run in list order from the
            // start edge.
            list.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));

            // Every outer holder attaches the same inner adapter, so a single notify refreshes
            // whichever list is on screen.
            list.setAdapter(adapter);
        }
    }

    public SeriesSeasonSectionAdapter(SeasonSelectionListener listener, Context context) {
        super(listener, context);

        adapter = new SeasonItemAdapter();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).
                inflate(R.layout.subs_series_season_list, parent, false);
        SeriesSeasonViewHolder holder = new SeriesSeasonViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SeriesSeasonViewHolder seasonHolder = (SeriesSeasonViewHolder) holder;
        // Reapplies scroll and other hierarchy state captured at recycle time or restored from a
        // Bundle. With no saved state, the list keeps its default position.
        if (listState != null) {
            seasonHolder.list.restoreHierarchyState(listState);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // The nested list has its own adapter, and without this it would keep showing stale season
        // items.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void saveStatus(Bundle bundle) {
        if (listState != null) {
            // The state is only written when it exists. restoreStatus checks for the key, so it
            // leaves listState alone when nothing was saved.
            bundle.putSparseParcelableArray("key_season_list_state", listState);
        }
    }

    @Override
    public void restoreStatus(Bundle bundle) {
        if (bundle.containsKey("key_season_list_state")) {
            listState = bundle.getSparseParcelableArray("key_season_list_state");
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        SeriesSeasonViewHolder seasonHolder = (SeriesSeasonViewHolder) holder;

        // A new array each time replaces the previous state instead of merging with it.
        listState = new SparseArray<Parcelable>();
        seasonHolder.list.saveHierarchyState(listState);
    }
}
