/*
 * Renders the model's tabs as a themed row of text items and mirrors the model's selected tab.
 * Model emissions flow into the inner adapter: a new tab list replaces its contents, and a new
 * selection changes which item is drawn bold and selected. Taps go the other way: the click
 * handler only calls model.selectTab, and the highlight changes when the selected-tab stream
 * reports it. stop() clears both subscriptions.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.TabRecyclerView;
import com.welvofen.privirel.ng.ui.model.WatchableDetailsModel;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.mediamorph.data.ThemeDefinition;

public class WatchableTabsViewHolder
        extends RecyclerView.ViewHolder {
    private final TabsAdapter adapter;
    private final WatchableDetailsModel model;
    private final CompositeDisposable disposable = new CompositeDisposable();

    public WatchableTabsViewHolder(@NonNull View itemView, ThemeEvaluator theme,
                                   WatchableDetailsModel model) {
        super(itemView);
        final TabRecyclerView view = itemView.findViewById(R.id.tabs);
        adapter = new TabsAdapter(theme);
        view.setAdapter(adapter);
        view.applyTheme(theme);

        this.model = model;
        // Both subscriptions share one container so stop() drops them together; an empty
        // selected-tab Optional leaves the current highlight as it is.
        disposable.addAll(
                model.observeTabs().subscribe((adapter::setTabs)),
                model.observeSelectedTab().subscribe((tab ->
                        tab.ifPresent(adapter::setSelected)))
        );
    }

    public void stop() {
        disposable.clear();
    }

    /**
     * Caches the tab label view so binding does not look it up again.
     */
    public static class TabViewHolder extends RecyclerView.ViewHolder {
        private final TextView name;

        public TabViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
        }
    }

    private class TabsAdapter extends RecyclerView.Adapter<TabViewHolder> {
        private final List<WatchableDetailsModel.Tab> tabs = new ArrayList<>();
        private final ThemeEvaluator theme;
        /**
         * Compared by reference in binding and in setSelected; null until the model reports a
         * selection, so at first no tab is highlighted.
         */
        private WatchableDetailsModel.Tab selected = null;

        public TabsAdapter(ThemeEvaluator theme) {
            this.theme = theme;
        }

        /**
         * Replaces the whole list and redraws every item; the selection is kept, so if the new
         * list lacks that exact object no tab is highlighted.
         */
        private void setTabs(@NonNull List<WatchableDetailsModel.Tab> all) {
            tabs.clear();
            tabs.addAll(all);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return tabs.size();
        }

        @Override
        public void onBindViewHolder(@NonNull TabViewHolder holder, int position) {
            final WatchableDetailsModel.Tab tab = tabs.get(position);
            // Bold marks the selected tab and regular the rest; both fonts are fetched on each
            // bind.
            Typeface wght = tab == selected ?
                    ResourcesCompat.getFont(holder.itemView.getContext(), R.font.open_sans_bold) :
                    ResourcesCompat.getFont(holder.itemView.getContext(), R.font.open_sans_regular);
            holder.name.setTypeface(wght);
            holder.name.setText(tab.getTextRes());
            holder.itemView.setSelected(tab == selected);
            // The tag lets the one shared click listener know which tab was tapped without an
            // adapter position.
            holder.itemView.setTag(tab);
        }

        /**
         * Shared by all item views; a view with no tag yet is ignored.
         */
        private final View.OnClickListener clickListener = (v) -> {
            final WatchableDetailsModel.Tab tag = (WatchableDetailsModel.Tab) v.getTag();
            if (tag != null) {
                WatchableTabsViewHolder.this.model.selectTab(tag);
            }
        };

        @NonNull
        @Override
        public TabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TabViewHolder holder = new TabViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(
                            R.layout.watchable_details_tab, parent, false));
            holder.itemView.setOnClickListener(clickListener);
            // Text colour is set once at creation because it does not depend on the bound tab.
            theme.apply(ThemeDefinition.Color.NEUTRAL_700, holder.name);
            return holder;
        }

        public void setSelected(WatchableDetailsModel.Tab tab) {
            // Avoids a full redraw when the same tab is reported again.
            if (selected == tab) return;
            selected = tab;
            notifyDataSetChanged();
        }
    }
}
