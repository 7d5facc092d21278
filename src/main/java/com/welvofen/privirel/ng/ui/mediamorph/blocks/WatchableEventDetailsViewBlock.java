/*
 * Renders a one-row details card for a single event inside a sectioned list. The constructor
 * builds one ThemeEvaluator from the parent theme and the block's theme, and each ViewHolder uses
 * it to tint its fixed widgets when the holder is created. onBindViewHolder waits for both the
 * event and its optional CRM products, then fills the cover, text, purchase buttons, team and
 * share actions, and the reminder switch on the main thread. Every subscription, including the
 * per-team favorite lookups, goes into the disposables set inherited from the base block, and
 * stop() disposes that set.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import static privirel.ng.mediamorph.data.ThemeDefinition.Color.BUTTON;
import static privirel.ng.mediamorph.data.ThemeDefinition.Color.NEUTRAL;
import static privirel.ng.mediamorph.data.ThemeDefinition.Color.NEUTRAL_400;
import static privirel.ng.mediamorph.data.ThemeDefinition.Color.NEUTRAL_700;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.PermissionUtil;
import com.welvofen.privirel.ng.model.ReminderManager;
import com.welvofen.privirel.ng.ui.ImageLoader;
import com.welvofen.privirel.ng.ui.controls.GridDecoration;
import com.welvofen.privirel.ng.ui.deeplink.DeepLinkUtil;
import com.welvofen.privirel.ng.ui.mediamorph.WatchablePurchaseUtil;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;

import java.util.Collections;
import java.util.List;

import privirel.model.CredentialManager;
import privirel.model.TimeTools;
import privirel.model.Utility;
import privirel.ng.mediamorph.data.Action;
import privirel.ng.mediamorph.data.EventInfo;
import privirel.ng.mediamorph.data.EventMetadata;
import privirel.ng.mediamorph.data.EventTeam;
import privirel.ng.mediamorph.data.Image;
import privirel.ng.mediamorph.data.Purchasable;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.WatchableEvent;
import privirel.ng.mediamorph.data.WatchableEventInformationBlock;

public class WatchableEventDetailsViewBlock extends BaseWatchableDetailsBlock {
    /**
     * Supplies the event Single and the CRM product list, and is read again on every bind.
     */
    private final WatchableEventInformationBlock block;
    private final Container container;
    /**
     * Used only on Android 13 and later, when the reminder switch needs the notification
     * permission and the user has not been sent to settings instead.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher;
    /**
     * Built once per block and shared by every holder this block creates, so theme colors are
     * fixed when holders are created, not when they are bound.
     */
    private final ThemeEvaluator theme;

    public WatchableEventDetailsViewBlock(WatchableEventInformationBlock block,
                                          Container container,
                                          @Nullable ThemeDefinition parentTheme,
                                          FragmentActivity activity,
                                          ActivityResultLauncher<String> requestPermissionLauncher) {
        super(activity);
        this.block = block;
        this.container = container;
        // The block's theme is read once here, so a later change to it has no effect on this
        // instance.
        this.theme = new ThemeEvaluator(parentTheme, block.getTheme(), activity);
        this.requestPermissionLauncher = requestPermissionLauncher;
    }

    /**
     * Finds its views and applies all theme styling once in the constructor; event data is written
     * later by onBindViewHolder.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView title;
        TextView description;
        TextView series;
        TextView time;
        RecyclerView buttons;
        RecyclerView favoriteButtons;
        View homeTeamButton;
        View awayTeamButton;
        ImageView shareButton;
        View reminderLayout;
        SwitchCompat reminderSwitch;
        ImageView reminderIcon;
        TextView reminderText;

        /**
         * Created once per holder and reused across binds, so binding must reset their contents,
         * for example by clearing service purchasables, rather than replacing the adapters.
         */
        WatchableDetailsButtonAdapter buttonAdapter;
        WatchableEventDetailsFavoriteButtonAdapter favoriteButtonAdapter;

        public ViewHolder(View itemView, ThemeEvaluator theme) {
            super(itemView);
            cover = itemView.findViewById(R.id.cover);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            series = itemView.findViewById(R.id.series);
            time = itemView.findViewById(R.id.time);
            buttons = itemView.findViewById(R.id.button_layout);
            favoriteButtons = itemView.findViewById(R.id.favorite_button_layout);
            homeTeamButton = itemView.findViewById(R.id.home_team_button);
            awayTeamButton = itemView.findViewById(R.id.away_team_button);
            shareButton = itemView.findViewById(R.id.share);
            reminderLayout = itemView.findViewById(R.id.reminder_switch_layout);
            reminderSwitch = itemView.findViewById(R.id.reminder_switch);
            reminderIcon = itemView.findViewById(R.id.reminder_icon);
            reminderText = itemView.findViewById(R.id.reminder_text);

            // Gives the reminder icon and text a fixed resource color first; the theme calls below
            // then style the same views.
            int textColor = ContextCompat.getColor(itemView.getContext(), R.color.tertiary_background_primary_text);
            ImageViewCompat.setImageTintList(reminderIcon, ColorStateList.valueOf(textColor));
            reminderText.setTextColor(textColor);

            // When the portrait_only resource is true there is one column, otherwise two. The same
            // count feeds both grids and their decorations so the spacing matches the columns.
            int columnCount = itemView.getResources().getBoolean(R.bool.portrait_only) ? 1 : 2;
            buttons.setLayoutManager(new GridLayoutManager(itemView.getContext(), columnCount));
            buttonAdapter = new WatchableDetailsButtonAdapter(false, theme);
            buttons.setAdapter(buttonAdapter);
            buttons.addItemDecoration(
                    new GridDecoration(
                            itemView.getResources().getDimensionPixelSize(R.dimen.film_details_button_decoration), columnCount));

            favoriteButtons.setLayoutManager(new GridLayoutManager(itemView.getContext(), columnCount));
            favoriteButtonAdapter = new WatchableEventDetailsFavoriteButtonAdapter(theme);
            favoriteButtons.setAdapter(favoriteButtonAdapter);
            favoriteButtons.addItemDecoration(
                    new GridDecoration(
                            itemView.getResources().getDimensionPixelSize(R.dimen.film_details_button_decoration), columnCount));

            theme.apply(NEUTRAL_700, title, description, series, time, reminderText);
            theme.applyColor(NEUTRAL_700, reminderIcon.getDrawable());
            theme.applyColor(NEUTRAL_700, shareButton.getDrawable());

            // The state arrays and colors pair by index: checked uses BUTTON and unchecked uses
            // NEUTRAL_400. ColorStateList takes the first state that matches, so the order must
            // stay aligned with the colors.
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{-android.R.attr.state_checked}
            };
            int[] colors = new int[]{
                    theme.getColor(BUTTON),
                    theme.getColor(NEUTRAL_400)
            };
            reminderSwitch.setTrackTintList(new ColorStateList(states, colors));
            reminderSwitch.setThumbTintList(ColorStateList.valueOf(theme.getColor(NEUTRAL_700)));
            Drawable closed = ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.toggle_unchecked_s, null);
            Drawable opened = ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.toggle_checked_s, null);
            // If either toggle drawable fails to load, the switch keeps its default background.
            if (closed != null && opened != null) {
                StateListDrawable background = new StateListDrawable();
                background.addState(new int[]{android.R.attr.state_checked}, opened);
                // mutate() gives this drawable its own state, so the tint does not spread to other
                // drawables loaded from the same resource.
                Drawable permanentSwitch = closed.mutate();
                permanentSwitch.setTint(theme.getColor(NEUTRAL_700));
                background.addState(new int[]{-android.R.attr.state_checked}, permanentSwitch);
                reminderSwitch.setBackground(background);
            }

            // A theme without a NEUTRAL color falls back to the fixed light metadata background.
            if (!theme.hasColor(NEUTRAL)) {
                itemView.setBackgroundResource(R.color.metadata_view_light_background);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.watchable_event_information_block, parent, false);
        return new ViewHolder(v, theme);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder h = (ViewHolder)holder;
        // With CRM products, they are resolved as one Action. Without them an already-completed
        // empty list stands in, so the zip below still emits once the event arrives.
        final Single<List<Purchasable>> watchablePurchasables = !Utility.isEmpty(block.getCrmProducts()) ?
                WatchablePurchaseUtil.getProductsForActions(Collections.singletonList(new Action(block.getCrmProducts()))) : Single.just(Collections.emptyList());
        final Single<WatchableEvent> watchableEvent = block.getWatchable();
        // zip emits only after both Singles succeed, and results are delivered on the main thread.
        // If either one fails, the empty error handler leaves the holder as it was inflated.
        disposables.add(
            Single.zip(watchableEvent, watchablePurchasables, Pair::create)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((pair) -> {
                    WatchableEvent event = pair.first;
                    List<Purchasable> purchasables = pair.second;

                    Image image = event.getDefaultCoverImage();
                    if (image != null) {
                        // The scaled image is requested for the cover's current width and height
                        // as they stand at bind time.
                        ImageLoader.loadImage(h.cover.getContext(), image.getScalerImage(h.cover.getWidth(), h.cover.getHeight()), h.cover);
                    }
                    // The team-based long title is used first, then the metadata name. If both are
                    // missing, the title is set to null and shows as empty.
                    String title = event.getLongTitleBasedOnTeams();
                    if (title == null && event.getEventMetadata() != null && event.getEventMetadata().getName() != null) {
                        title = event.getEventMetadata().getName().getString();
                    }
                    h.title.setText(title);
                    h.description.setText(event.getDescription());
                    h.time.setText(TimeTools.formatDate(h.time.getContext().getString(R.string.date_format_full), event.getStartTime()));

                    String series = null;
                    EventMetadata metadata = event.getEventMetadata();
                    if (metadata != null) {
                        EventInfo seriesInfo = metadata.getSeries();
                        if (seriesInfo != null) {
                            series = seriesInfo.getName();
                            // Color.parseColor throws on a missing or malformed value. Any failure
                            // is swallowed and the cover keeps its previous background.
                            try {
                                h.cover.setBackgroundColor(Color.parseColor(seriesInfo.getBackgroundColor()));
                            } catch (Exception ignored) {
                            }
                        }
                        List<EventTeam> teams = metadata.getTeams();
                        // The team buttons get their listeners whenever teams exist. The favorite
                        // grid is filled only for a user with credentials, because favorite
                        // lookups need them.
                        if (!Utility.isEmpty(teams)) {
                            if (CredentialManager.getInstance(h.itemView.getContext()).hasCredentials()) {
                                h.favoriteButtonAdapter.setTeams(teams);
                                updateFavoriteStatus(h.favoriteButtonAdapter, teams);
                            }
                            // Each listener captures this bind's teams list and the holder's
                            // context, and resolves the team only when it is clicked.
                            h.homeTeamButton.setOnClickListener(v -> openTeamViewOfType(teams, EventTeam.Type.HOME_TEAM, h.itemView.getContext()));
                            h.awayTeamButton.setOnClickListener(v -> openTeamViewOfType(teams, EventTeam.Type.AWAY_TEAM, h.itemView.getContext()));
                        }
                    }
                    // Stays null when there is no metadata or no series info, which clears any
                    // text left by an earlier bind.
                    h.series.setText(series);

                    h.buttonAdapter.setWatchable(event);
                    h.buttonAdapter.setVideo(event.getVideo());
                    h.buttonAdapter.setPlaybackListener(v -> PlayerHelper.openPlayablePlayer(event, container, v.getContext()));
                    // Purchase buttons are only rebuilt when the event exposes purchasables. The
                    // zipped list is used when present, and the event's own purchasables are
                    // streamed in one by one otherwise. For example, with no CRM products the zip
                    // yields an empty list, so the adapter is cleared and no service purchasable
                    // is added.
                    if (event.getPurchasables() != null) {
                        h.buttonAdapter.clearServicePurchasables();
                        if (purchasables != null) {
                            for (Purchasable purchasable : purchasables) {
                                h.buttonAdapter.addServicePurchasable(purchasable);
                            }
                        } else {
                            disposables.add(
                                    event.getPurchasables()
                                            .flatMapObservable(Observable::fromIterable)
                                            .subscribe(purchasable -> h.buttonAdapter.addServicePurchasable(purchasable)));
                        }
                    }
                    // The event name is passed as both the share title and the share text, along
                    // with the deep link built for this event.
                    h.shareButton.setOnClickListener(v -> v.getContext().startActivity(IntentHelper.newShareIntent(v.getContext(), event.getEventName(), event.getEventName(), DeepLinkUtil.getWatchableEventShareLink(v.getContext(), event))));
                    // Compares positions from the current layout pass. If the share button's top
                    // is above the time's bottom, the button is re-anchored so its bottom and end
                    // line up with the time view's bottom and end.
                    if (h.shareButton.getTop() < h.time.getBottom()) {
                        ConstraintLayout layout = h.shareButton.getRootView().findViewById(R.id.watchable_event_information_block);
                        ConstraintSet set = new ConstraintSet();
                        // Clones the layout's current constraints so only the share button's
                        // bottom, start and end are changed when the set is applied back.
                        set.clone(layout);
                        set.clear(R.id.share, ConstraintSet.BOTTOM);
                        set.clear(R.id.share, ConstraintSet.START);
                        set.connect(R.id.share, ConstraintSet.BOTTOM, R.id.time, ConstraintSet.BOTTOM, 0);
                        set.connect(R.id.share, ConstraintSet.END, R.id.time, ConstraintSet.END, 0);
                        set.applyTo(layout);
                    }
                    // The share button is shown only once its listener and placement are set.
                    h.shareButton.setVisibility(View.VISIBLE);

                    // the reminder feature
                    boolean isUpcoming = event.getStartTime().getTime() > System.currentTimeMillis();
                    if (isUpcoming) {
                        final ReminderManager reminderManager = PrivirelApplication.getInstance().getReminderManager();
                        h.reminderSwitch.setOnCheckedChangeListener(null); // so that setting the initial state does not trigger the listener
                        // The initial state comes from the ReminderManager, so the switch reflects
                        // a stored reminder rather than the holder's previous state.
                        h.reminderSwitch.setChecked(reminderManager.hasReminder(event));
                        h.reminderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            // Turning the switch off removes a stored reminder and stops there.
                            // Every other change goes on to the add path below.
                            if (!isChecked && reminderManager.hasReminder(event)) {
                                reminderManager.removeUpcomingReminder(event);
                                return;
                            }

                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                                // Below Android 13 there is no need to ask for permission
                                reminderManager.addReminder(event, h.itemView.getContext());
                                return;
                            }

                            PermissionUtil permissionUtil = PermissionUtil.INSTANCE;
                            // With the permission granted, a failed addReminder call turns the
                            // switch back off so it does not show a reminder that was not stored.
                            if (permissionUtil.hasPermission(activity, "android.permission.POST_NOTIFICATIONS")) {
                                if (!reminderManager.addReminder(event, h.itemView.getContext())) {
                                    h.reminderSwitch.setChecked(false);
                                }
                            } else {
                                // In both branches the switch is turned back off, so after
                                // granting the permission the user has to toggle it on again to
                                // add the reminder.
                                if (permissionUtil.shouldAskForPermission(activity, "android.permission.POST_NOTIFICATIONS")) {
                                    buttonView.setChecked(false);
                                    permissionUtil.goToNotificationSettings(activity);
                                } else {
                                    permissionUtil.requestPermissions(requestPermissionLauncher);
                                    buttonView.setChecked(false);
                                }
                            }
                        });
                    }
                    // Set on every bind, so a recycled holder hides the reminder row for an event
                    // that has already started.
                    h.reminderLayout.setVisibility(isUpcoming ? View.VISIBLE : View.GONE);
                }, (ex) -> {
                    // errors are ignored
                })
        );
    }

    @Override
    public int getItemCount() {
        // The block always occupies exactly one row.
        return 1;
    }

    @Override
    public void stop() {
        super.stop();
        // Runs after the base stop. A disposed CompositeDisposable disposes anything added later
        // at once, so a bind after stop shows no data.
        disposables.dispose();
    }

    /**
     * Scans the teams in order and opens the page of the first team of the requested type. If no
     * team matches, nothing happens.
     */
    private void openTeamViewOfType(List<EventTeam> teams, EventTeam.Type teamType, Context context) {
        for (EventTeam team : teams) {
            if (team.getType() == teamType) {
                String watchableUrl = PrivirelApplication.getInstance().getViewApi().getEventTeamPageUrl(team.getId());
                WatchableUtil.openWatchableDetails(watchableUrl,context,null);
                break;
            }
        }
    }

    /**
     * Skipped when the adapter already holds favorite statuses, so rebinding does not query again.
     * Otherwise it sends one request per team: a completed request marks that team as a favorite
     * and any error marks it as not a favorite, each on the main thread.
     */
    private void updateFavoriteStatus(WatchableEventDetailsFavoriteButtonAdapter favoriteButtonAdapter, List<EventTeam> teams) {
        // We don't support this call without user's credentials
        if (teams != null && !favoriteButtonAdapter.hasFavoriteStatuses())
            for (EventTeam team : teams) {
                disposables.add(
                        PrivirelApplication.getInstance().getUserPrefsApi()
                                .getFavoriteStatus(String.valueOf(team.getId()), "evs-team")
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        () -> favoriteButtonAdapter.setFavoritesStatus(team, true),
                                        (t) -> favoriteButtonAdapter.setFavoritesStatus(team, false)));
            }
    }
}
