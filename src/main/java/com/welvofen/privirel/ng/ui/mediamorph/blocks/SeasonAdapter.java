/*
 * Lists a series' seasons as selectable tabs and appends a progress row while seasons are loading.
 * The constructor subscribes to the model's season list, selected season and loading flag, and
 * each update replaces local state and redraws the whole list. Selection flows both ways: a tap
 * updates the local highlight and tells the model, and selection changes made in the model arrive
 * through the same subscription. Binding near the end of the list asks the model for more seasons,
 * and stop ends the subscriptions.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.GenericViewHolder;
import com.welvofen.privirel.ng.ui.model.WatchableDetailsModel;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.Watchable;

public class SeasonAdapter extends RecyclerView.Adapter {

    /**
     * Local copy of the model's season list. It is cleared and refilled on every emission so
     * positions always match the latest list.
     */
    private final ArrayList seasons = new ArrayList<>();
    private final WatchableDetailsModel model;
    private final ThemeEvaluator theme;
    /**
     * Compared by reference when binding, so a tab is highlighted only if it holds this same
     * Watchable instance.
     */
    private Watchable selectedSeason = null;
    private boolean isLoading = false;
    private CompositeDisposable disposables;
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tapped season comes from the tag set at bind time. The local highlight updates
            // before the model is told, and the highlighted episode is cleared because it belonged
            // to the previous selection.
            Watchable season = (Watchable) view.getTag();
            selectedSeason = season;
            notifyDataSetChanged();
            model.selectSeason(season);
            model.clearHighlightedEpisode();
        }
    };

    SeasonAdapter(ThemeEvaluator theme, WatchableDetailsModel model) {
        this.model = model;
        this.theme = theme;
        this.disposables = new CompositeDisposable();
        // Empty optionals become an empty list or a null selection, so the setters never receive
        // an Optional.
        Disposable thisdisposable = model.observeSeasonWatchables().subscribe(list -> setSeasonWatchables(list.orElse(new ArrayList<>())));
        Disposable thatdisposable = model.observeSelectedSeason().subscribe(watchable -> setSelectedSeason(watchable.orElse(null)));
        Disposable otherdisposable = model.observeSeasonsLoading().subscribe(loading -> setSeasonsLoading(loading));
        disposables.addAll(thisdisposable, thatdisposable, otherdisposable);
    }

    private void setSeasonWatchables(List<Watchable> seasons) {
        this.seasons.clear();
        this.seasons.addAll(seasons);
        notifyDataSetChanged();
    }

    private void setSeasonsLoading(boolean loading) {
        this.isLoading = loading;
        notifyDataSetChanged();
    }

    private void setSelectedSeason(Watchable season) {
        this.selectedSeason = season;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the last season can only be the trailing loading row, which is type 1.
        if (position >= seasons.size()) {return 1;}
        return 0;
    }

    /**
     * The loading row adds exactly one item while isLoading is true.
     */
    @Override
    public int getItemCount() { return seasons.size() + (isLoading ? 1 : 0); }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {

        if (i >= seasons.size()) {return;} // loading indicator has nothing to bind

        // Set the seasons [tab] title
        Watchable season = ((Watchable) seasons.get(i));
        String title;
        // Normal seasons use the numbered season label. Monthly ones use their name or, failing
        // that, their id. Any other type uses a shared label for other episodes.
        switch (season.getSeasonType()) {
            case normal:
                title = viewHolder.itemView.getResources().getString(R.string.season_long, season.getSeriesData().getSeasonNumber());
                break;
            case monthly:
                title = season.getName() != null ? season.getName() : season.getId();
                break;
            default:
                title = viewHolder.itemView.getResources().getString(R.string.details_other_episodes);
                break;
        }

        // A bold font marks the selected tab, together with the selected state set below.
        Typeface tf = season == selectedSeason ?
                ResourcesCompat.getFont(viewHolder.itemView.getContext(), R.font.open_sans_bold) :
                ResourcesCompat.getFont(viewHolder.itemView.getContext(), R.font.open_sans_regular);
        ViewHolder vh = (ViewHolder) viewHolder;
        vh.season.setTypeface(tf);
        vh.season.setText(title);

        vh.itemView.setSelected(season == selectedSeason);
        vh.itemView.setOnClickListener(clickListener);
        vh.itemView.setTag(season);

        // request more seasons when nearing the end of the list
        if (seasons.size() < i + 10) {
            // Triggers when the bound position is within ten of the end; with 25 seasons,
            // positions 16 to 24 call it. The call repeats on every such bind.
            model.loadMoreSeasons();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 0) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.watchable_details_tab, parent, false);

            ViewHolder viewHolder = new ViewHolder(view);

            // Theme colours
            if (theme.hasColor(ThemeDefinition.Color.NEUTRAL_700)) {
                // Tab text is recoloured only when the theme defines NEUTRAL_700. Otherwise the
                // layout's own colour stays.
                viewHolder.season.setTextColor(theme.getColor(ThemeDefinition.Color.NEUTRAL_700));
                ColorDrawable selectedStateDrawable = new ColorDrawable(theme.getColor(ThemeDefinition.Color.NEUTRAL_700));
                StateListDrawable sld = new StateListDrawable();
                sld.addState(new int[]{android.R.attr.state_pressed}, selectedStateDrawable);
                sld.addState(new int[]{android.R.attr.state_selected}, selectedStateDrawable);
                ColorDrawable regularStateDrawable = new ColorDrawable(theme.getColor(ThemeDefinition.Color.NEUTRAL_400));
                sld.addState(StateSet.WILD_CARD, regularStateDrawable);
            }

            return viewHolder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loading_progress_bar, parent, false);
            // The loading row is made square, sized to match a tab item slot.
            int size = parent.getContext().getResources().getDimensionPixelSize(R.dimen.memo_series_item_size);
            view.getLayoutParams().height = size;
            view.getLayoutParams().width = size;
            ProgressBar progressBar = view.findViewById(R.id.loading_progress_indicator);
            // mutate gives this progress bar its own drawable state, so the tint does not spread
            // to other bars that share the same drawable.
            progressBar.getIndeterminateDrawable().mutate();
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(parent.getContext(), R.color.memo_series_color), PorterDuff.Mode.SRC_IN);
            return new GenericViewHolder(view);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView season;

        public ViewHolder(View v) {
            super(v);
            season = v.findViewById(R.id.name);
        }
    }

    public void stop() {
        // A disposed CompositeDisposable immediately disposes anything added to it later, so a
        // fresh one is installed to keep the field usable.
        disposables.dispose();
        disposables = new CompositeDisposable();
    }
}
