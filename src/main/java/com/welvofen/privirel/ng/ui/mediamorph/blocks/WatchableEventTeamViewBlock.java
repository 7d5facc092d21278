/*
 * Renders a one-row header for a single team. Binding subscribes to the block's team info, loads
 * the first team image, tints the cover with the team color and joins the series names. For a user
 * with credentials, it also puts that one team into the favorite grid and queries its favorite
 * status. The theme is built once in the constructor from the parent and block themes and applied
 * when the holder is created. All subscriptions go into this block's own CompositeDisposable,
 * which stop() disposes.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import static privirel.ng.mediamorph.data.ThemeDefinition.Color.NEUTRAL;
import static privirel.ng.mediamorph.data.ThemeDefinition.Color.NEUTRAL_700;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.controls.GridDecoration;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import privirel.model.CredentialManager;
import privirel.model.Utility;
import privirel.ng.mediamorph.data.EventInfo;
import privirel.ng.mediamorph.data.EventTeam;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.WatchableEventTeamInfo;
import privirel.ng.mediamorph.data.WatchableTeamInformationBlock;

public class WatchableEventTeamViewBlock extends SectionAdapter.Section {
    private final WatchableTeamInformationBlock block;
    /**
     * Holds the bind subscription and the favorite lookup. Once stop() disposes it, anything added
     * later is disposed at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final FragmentActivity activity;
    /**
     * Shared by every holder this block creates, so colors are fixed when a holder is created.
     */
    private final ThemeEvaluator theme;

    public WatchableEventTeamViewBlock(WatchableTeamInformationBlock block,
                                       @Nullable ThemeDefinition parentTheme,
                                       FragmentActivity activity) {
        this.block = block;
        this.theme = new ThemeEvaluator(parentTheme, block.getTheme(), activity);
        this.activity = activity;
    }

    /**
     * Finds its views and applies grid setup and theme colors once; team data is written only on
     * bind.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView title;
        TextView series;
        RecyclerView favoriteButtons;

        WatchableEventDetailsFavoriteButtonAdapter favoriteButtonAdapter;

        public ViewHolder(View itemView, ThemeEvaluator theme) {
            super(itemView);
            cover = itemView.findViewById(R.id.cover);
            title = itemView.findViewById(R.id.title);
            series = itemView.findViewById(R.id.series);
            favoriteButtons = itemView.findViewById(R.id.favorite_button_layout);

            // When the portrait_only resource is true there is one column, otherwise two, and the
            // grid decoration uses the same count so spacing matches.
            int columnCount = itemView.getResources().getBoolean(R.bool.portrait_only) ? 1 : 2;
            favoriteButtons.setLayoutManager(new GridLayoutManager(itemView.getContext(), columnCount));
            favoriteButtonAdapter = new WatchableEventDetailsFavoriteButtonAdapter(theme);
            favoriteButtons.setAdapter(favoriteButtonAdapter);
            favoriteButtons.addItemDecoration(
                    new GridDecoration(
                            itemView.getResources().getDimensionPixelSize(R.dimen.film_details_button_decoration), columnCount));

            theme.apply(NEUTRAL_700, title, series);
            // A theme without a NEUTRAL color falls back to the fixed light metadata background.
            if (!theme.hasColor(NEUTRAL)) {
                itemView.setBackgroundResource(R.color.metadata_view_light_background);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.watchable_event_team_information_block, parent, false);
        return new ViewHolder(v, theme);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder h = (ViewHolder)holder;
        // Results arrive on the main thread. If the team info fails, the empty error handler
        // leaves the views as they were inflated.
        disposables.add(
                block
                        .getWatchableEventTeamInfo()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe((team) -> {
                            EventTeam eventTeam = team.getTeam();
                            List<Image> images = eventTeam.getImages();
                            // Only the first image is used, scaled to the cover's current size. An
                            // empty image list leaves the cover image as it is.
                            if (!Utility.isEmpty(images)) {
                                ImageLoader.loadImage(h.cover.getContext(), images.get(0).getScalerImage(h.cover.getWidth(), h.cover.getHeight()), h.cover);
                            }
                            // The team color comes from data and may be missing or malformed; a
                            // parse failure just leaves the cover background unchanged.
                            try {
                                h.cover.setBackgroundColor(Color.parseColor(eventTeam.getTeamColor()));
                            } catch (Exception ignored) {
                            }

                            h.title.setText(eventTeam.getName());
                            Collection<EventInfo> series = team.getSeries();
                            // Series names are joined with a comma and a space, so two series
                            // named A and B give "A, B". With no series the text is set to null
                            // and cleared.
                            String seriesName = !Utility.isEmpty(series) ? series.stream().map(EventInfo::getName).collect(Collectors.joining(", ")) : null;
                            h.series.setText(seriesName);

                            // Unlike the event details block, no check for existing favorite
                            // statuses is made here, so every bind by a user with credentials
                            // sends a new status request.
                            if (CredentialManager.getInstance(h.itemView.getContext()).hasCredentials()) {
                                h.favoriteButtonAdapter.setTeams(Collections.singletonList(eventTeam));
                                updateFavoriteStatus(h.favoriteButtonAdapter, eventTeam);
                            }

                        }, (ex) -> {
                            // errors are ignored
                        }));
    }

    @Override
    public int getItemCount() {
        // The block always occupies exactly one row.
        return 1;
    }

    @Override
    public void stop() {
        super.stop();
        disposables.dispose();
    }

    /**
     * A completed request marks the team as a favorite, and any error, whatever its cause, marks
     * it as not a favorite. Both updates run on the main thread.
     */
    private void updateFavoriteStatus(WatchableEventDetailsFavoriteButtonAdapter favoriteButtonAdapter, EventTeam team) {
        disposables.add(
                PrivirelApplication.getInstance().getUserPrefsApi()
                        .getFavoriteStatus(String.valueOf(team.getId()), "evs-team")
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                () -> favoriteButtonAdapter.setFavoritesStatus(team, true),
                                (t) -> favoriteButtonAdapter.setFavoritesStatus(team, false)));
    }
}
