/*
 * Shows one favorite toggle button per event team, using full-size holders from
 * WatchableDetailsButtonFactory. Favorite states live in a map keyed by team, and a team without
 * an entry is shown as not favorite. A click reads the team from the button's tag and calls add or
 * remove on the user-preferences API. On success, it flips that team's map entry, clears the view
 * definition manager and rebinds every row.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import privirel.model.Utility;
import privirel.ng.mediamorph.UserPrefsAPI;
import privirel.ng.mediamorph.data.EventTeam;

public class WatchableEventDetailsFavoriteButtonAdapter extends RecyclerView.Adapter {

    private ThemeEvaluator theme;

    private List<EventTeam> teams;
    private Map<EventTeam,Boolean> favoriteStatuses;

    public WatchableEventDetailsFavoriteButtonAdapter(ThemeEvaluator theme) {
        favoriteStatuses = new HashMap<>();
        this.theme = theme;
    }

    public void setTeams(List<EventTeam> teams) {
        this.teams = teams;
        notifyDataSetChanged();
    }

    /**
     * Each call rebinds the whole list, not only the changed team's row.
     */
    public void setFavoritesStatus(EventTeam team,boolean status) {
        favoriteStatuses.put(team,status);
        notifyDataSetChanged();
    }

    /**
     * Becomes true as soon as any status has been stored, even when that status is false.
     */
    public boolean hasFavoriteStatuses(){
        return !favoriteStatuses.isEmpty();
    }

    @Override
    public WatchableButtonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return WatchableDetailsButtonFactory.getViewHolder(parent,false, theme);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder((WatchableButtonViewHolder) holder, position);
    }

    /**
     * Favorite texts are formatted with the team's short name. A missing or false map entry binds
     * the button in its "add to favourites" state.
     */
    public void onBindViewHolder(@NonNull WatchableButtonViewHolder holder, int position) {
        EventTeam team = teams.get(position);

        Boolean favoriteStatus = favoriteStatuses.get(team);

        Resources res = holder.itemView.getContext().getResources();
        holder.update(favoriteStatus != null && favoriteStatus,
                res.getString(R.string.event_team_add_to_favourites,team.getShortName()),
                res.getString(R.string.event_team_remove_from_favourites,team.getShortName()),
                favoriteClickListener
                );

        // Set after holder.update, so it replaces the Boolean tag that update stores. The click
        // listener depends on finding the team here.
        holder.itemView.setTag(team);
    }

    @Override
    public int getItemCount() {
        return Utility.isEmpty(teams) ? 0 : teams.size();
    }

    private final View.OnClickListener favoriteClickListener = v -> {
        EventTeam team = (EventTeam) v.getTag();
        Boolean favoriteStatus = favoriteStatuses.get(team);
        UserPrefsAPI context = PrivirelApplication.getInstance().getUserPrefsApi();
        // The operation is chosen from the state at click time: a true entry removes the favorite,
        // while a false or missing entry adds it.
        Completable favoriteOperation = (favoriteStatus != null && favoriteStatus)
                ? context.removeFavorite(String.valueOf(team.getId()),"evs-team")
                : context.setFavorite(String.valueOf(team.getId()),"evs-team");
        favoriteOperation.observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
            // The new state is derived from the status captured when the button was clicked, so a
            // missing or false entry becomes true and true becomes false.
            favoriteStatuses.put(team, favoriteStatus == null || !favoriteStatus);
            PrivirelApplication.getInstance().getViewDefinitionManager().clear(true);
            notifyDataSetChanged();
        }, throwable -> {
            // failures are ignored; the button keeps its current state
        });
    };

}
