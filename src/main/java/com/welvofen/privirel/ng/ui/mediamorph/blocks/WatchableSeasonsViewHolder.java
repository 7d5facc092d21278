/*
 * Shows the model's seasons in a themed TabRecyclerView and keeps the selected season scrolled
 * into view. The constructor gives the adapter the same model, then watches the latest pair of
 * season list and selected season. Each pair recomputes a target position and posts a scroll.
 * stop() releases the adapter and the subscription.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.TabRecyclerView;
import com.welvofen.privirel.ng.ui.model.WatchableDetailsModel;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import privirel.ng.mediamorph.data.Watchable;

public class WatchableSeasonsViewHolder extends RecyclerView.ViewHolder {
    private final SeasonAdapter seasonsAdapter;
    private final TabRecyclerView seasonsView;
    /**
     * Holds the combineLatest subscription, so that stop() can end the scrolling reaction to model
     * updates.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final WatchableDetailsModel model;

    public WatchableSeasonsViewHolder(@NonNull View itemView, ThemeEvaluator theme, WatchableDetailsModel model) {
        super(itemView);
        seasonsView = itemView.findViewById(R.id.seasons);
        seasonsAdapter = new SeasonAdapter(theme, model);
        seasonsView.setAdapter(seasonsAdapter);
        this.model = model;

        WindowManager wm = (WindowManager) itemView.getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);


        seasonsView.applyTheme(theme);

        // combineLatest emits once both streams have emitted, then on every change to either; an
        // empty season Optional becomes an empty list and an empty selection becomes null.
        disposables.add(Observable.combineLatest(model.observeSeasonWatchables(),
                model.observeSelectedSeason(), Pair::new)
                .subscribe(lists
                        -> this.ensureSeasonIsVisible(
                                lists.getFirst().orElse(new ArrayList<>()),
                                lists.getSecond().orElse(null))));
    }

    /**
     * Matches by content equality, not identity, so an equal but re-fetched Watchable still
     * matches. Example: [S1, S2, S3] with selected equal to S2 gives 1; a null selection, no match
     * or an empty list gives 0.
     */
    private void ensureSeasonIsVisible(List<Watchable> seasons, Watchable selected) {
        int idx = -1;
        // Search for correct position
        for (int i = 0; i < seasons.size(); ++i) {
            if (selected != null && selected.getContentEqualityComparator().contentEquals(seasons.get(i))) {
                idx = i;
                break;
            }
        }
        // Select first one if unknown
        idx = Math.max(idx, 0);
        int finalIdx = idx;
        // Posted to the view's message queue, so the scroll runs after work already queued there
        // rather than inside the subscription callback.
        seasonsView.post(() -> seasonsView.scrollToPosition(finalIdx));
    }


    /**
     * After this, model emissions no longer reach this holder.
     */
    public void stop() {
        seasonsAdapter.stop();
        disposables.clear();

        seasonsAdapter.stop();
    }
}
