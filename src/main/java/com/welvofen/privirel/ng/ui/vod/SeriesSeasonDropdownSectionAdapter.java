/*
 * Shows a series' seasons in a Spinner that sits inside a single section row. One
 * NamedItemSelectionAdapter is built in the constructor and handed to every row holder. addSeason
 * refills it from the inherited season list, and notifyDataSetChanged refreshes it together with
 * the outer section. A touch flag decides which spinner selections reach the listener, so
 * selections set by code while no touch is pending are not reported. Nothing is saved in or
 * restored from a Bundle.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;

/**
 * Spinner selection view for {@link SeasonSelectionListener}
 */
public class SeriesSeasonDropdownSectionAdapter extends AbstractSeriesSeasonSectionAdapter {

    /**
     * Built in the constructor, so it is already set when onCreateViewHolder passes it to a
     * holder.
     */
    private NamedItemSelectionAdapter adapter = null;

    private class SpinnerListener implements View.OnTouchListener, AdapterView.OnItemSelectedListener {
        /**
         * Set by any touch and cleared only after a selection has been reported, so a touch that
         * leaves the selection unchanged keeps it set.
         */
        private boolean touched = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Treat clicks only as valid selections so onItemSelected
            // bypasses 1st time call when the view is being instantiated
            touched = true;
            // Returning false leaves the event unconsumed, so the Spinner still handles the touch
            // and opens its dropdown.
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (listener != null && touched) {
                // The cast relies on the spinner adapter holding the season list given to it in
                // addSeason.
                SeriesContentHolder.SeriesSeason selectedItem = (SeriesContentHolder.SeriesSeason) adapter.getItem(position);
                listener.seasonSelected(selectedItem);

                // Clearing the flag means a later setSelection from update() is not reported back
                // as a user choice.
                touched = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    private class SeriesSeasonViewHolder extends RecyclerView.ViewHolder {
        private Spinner spinner;

        public SeriesSeasonViewHolder(View itemView) {
            super(itemView);

            spinner = itemView.findViewById(R.id.series_season_spinner);
            SpinnerListener listener = new SpinnerListener();
            spinner.setOnItemSelectedListener(listener);
            spinner.setOnTouchListener(listener);
            // Every holder attaches the same adapter instance, so one setItems call updates all of
            // them.
            spinner.setAdapter(adapter);
        }

        public void update() {
            // Selects the first index whose season equals selectedSeason, for example seasons [S1,
            // S2, S3] with S2 selected gives setSelection(1). A null or absent selectedSeason
            // leaves the spinner unchanged.
            for (int i = 0; i < seasons.size(); i++) {
                SeriesContentHolder.SeriesSeason season = seasons.get(i);
                if (selectedSeason != null && selectedSeason.equals(season)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }
    }

    public SeriesSeasonDropdownSectionAdapter(SeasonSelectionListener listener, Context context) {
        super(listener, context);

        adapter = new NamedItemSelectionAdapter(context, NamedItemSelectionAdapter.AdapterType.SPINNER);
    }

    @Override
    public void addSeason(SeriesContentHolder.SeriesSeason season) {
        super.addSeason(season);

        // The whole list is handed over after each addition, so the spinner items always match
        // seasons.
        adapter.setItems(seasons);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).
                inflate(R.layout.subs_series_season_list_dropdown, parent, false);
        SeriesSeasonViewHolder holder = new SeriesSeasonViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SeriesSeasonViewHolder seasonHolder = (SeriesSeasonViewHolder) holder;
        seasonHolder.update();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // The spinner has its own adapter, and it only sees new items once it is notified here.
        adapter.notifyDataSetChanged();
    }

    /**
     * No state is kept here. The shown selection comes from selectedSeason when the row is bound.
     */
    @Override
    public void saveStatus(Bundle bundle) {
    }

    @Override
    public void restoreStatus(Bundle bundle) {
    }
}
