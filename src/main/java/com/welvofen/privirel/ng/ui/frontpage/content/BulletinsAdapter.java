/*
 * Shows bulletin items as RecyclerView cards and builds a row of action buttons under each card.
 * Cards use either stripe_item, which the holder restyles, or another layout passed in by resource
 * id. Each button stores its action, the item id and the item title as view tags. Shared click
 * listeners read those tags back, log an analytics click, and then open the live player, a screen
 * or watchable details. The date formatter is created in onCreateViewHolder, so binding depends on
 * a holder having been created by this adapter first.
 */
package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.analytics.PrivirelAnalytics;
import com.welvofen.privirel.analytics.data.PrivirelContainer;
import com.welvofen.privirel.analytics.data.PrivirelContent;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.model.BulletinManager;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.squareup.picasso.Picasso;

import io.reactivex.rxjava3.core.Single;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.Watchable;

public class BulletinsAdapter extends RecyclerView.Adapter<BulletinsAdapter.BulletinItemHolder> {

    /**
     * Backing list. setData replaces its contents in place, and getBulletinItems hands out a copy
     * rather than this list.
     */
    private final List<BulletinManager.BulletinItem> data = new ArrayList<>();
    /**
     * Card-level click listener set on every created item view; it may be null, which leaves cards
     * without a click handler.
     */
    private View.OnClickListener onClickListener;
    /**
     * Layout inflated for every card. It also decides which view ids the holder looks up and which
     * view receives the width override.
     */
    private int resourceId;
    /**
     * A value of zero or less means no size override is applied in onCreateViewHolder.
     */
    private int width;
    /**
     * Only computed when maxWidth is positive; otherwise it stays 0, but then the width check in
     * onCreateViewHolder keeps it from being used.
     */
    private int height;
    private ThemeEvaluator theme;
    /**
     * Built once, on the first onCreateViewHolder call, from the bulletin_date_format string and
     * the app locale; onBindViewHolder uses it whenever an item has a date.
     */
    private SimpleDateFormat formatter;
    /**
     * Handles OpenEpg buttons by reading the action id as a channel id. If parsing fails, the id
     * stays -1 and the error is logged. A channel with live TV access opens the live player
     * directly. Any other result, including no channel found, starts MainActivity on tab 1 with
     * the channel id as an int extra. The analytics label is "epg", with channel "live_channel" or
     * "channel" depending on the branch.
     */
    private final View.OnClickListener epgListener = view -> {
        BulletinManager.Action action = (BulletinManager.Action) view.getTag(R.id.bulletin_action_id);
        Long channelId = -1L;
        try {
            channelId = Long.parseLong(action.id);
        } catch (NumberFormatException ex) {
            Utility.Log.e("failed to read channel id ", action.id);
        }

        Channel channel = LiveEPGDataManager.getInstance().getChannel(channelId);
        if (channel != null && channel.hasLiveTvAccess()) {
            PlayerHelper.openLiveStreamPlayer(channel, view.getContext());
            sendBulletinSelectGAEvent(view, action, "epg", "live_channel");
        } else {
            sendBulletinSelectGAEvent(view, action, "epg", "channel");
            Intent intent = new Intent(view.getContext(), MainActivity.class);
            // NEW_TASK lets startActivity succeed even when the view's context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("goto_tab", 1);
            intent.putExtra("channel", Integer.parseInt(action.id));
            view.getContext().startActivity(intent);
        }
    };
    /**
     * The rental, evvListener and ruutuListener handlers share one shape: log a click with a fixed
     * label, then start the intent built by IntentHelper from the view's context.
     */
    private final View.OnClickListener rentalListener = view -> {
        BulletinManager.Action action = (BulletinManager.Action) view.getTag(R.id.bulletin_action_id);
        sendBulletinSelectGAEvent(view, action, "rental", "news");
        Context context = view.getContext();
        context.startActivity(IntentHelper.newRentalIntent(context));
    };
    private final View.OnClickListener evvListener = view -> {
        BulletinManager.Action action = (BulletinManager.Action) view.getTag(R.id.bulletin_action_id);
        sendBulletinSelectGAEvent(view, action, "viaplay", "news");
        Context context = view.getContext();
        context.startActivity(IntentHelper.newEVVIntent(context));
    };
    private final View.OnClickListener ruutuListener = view -> {
        BulletinManager.Action action = (BulletinManager.Action) view.getTag(R.id.bulletin_action_id);
        // Unlike the other fixed-intent handlers, this one logs a null channel.
        sendBulletinSelectGAEvent(view, action, "ruutu", null);
        Context context = view.getContext();
        context.startActivity(IntentHelper.newRuutuIntent(context));
    };

    /**
     * Builds a "news" container from the item title and id tags and a content record holding the
     * channel, the action type name, the action id and the label. It logs these as a click on the
     * "news-view" screen. A null action leaves the type and id null.
     */
    private void sendBulletinSelectGAEvent(View view, BulletinManager.Action action, String actionLabel, String channel) {
        String actionType = null;
        String actionTypeId = null;
        if (action != null) {
            actionType = action.type.name();
            actionTypeId = action.id;
        }
        // These tags are written in onBindViewHolder; a view without them yields null here rather
        // than failing the cast.
        String title = view.getTag(R.id.bulletin_item_title) == null ? null : (String) view.getTag(R.id.bulletin_item_title);
        String id = view.getTag(R.id.bulletin_item_id) == null ? null : (String) view.getTag(R.id.bulletin_item_id);
        PrivirelContainer container = new PrivirelContainer("news", title, id);
        PrivirelContent content = new PrivirelContent(channel, actionType, actionTypeId, null, null, actionLabel, null);
        PrivirelAnalytics.INSTANCE.getNews().logCommunicationNewsItemClick("news-view", container, content, null);
    }

    /**
     * Loads the watchable by titleUrl when the action has one, otherwise by id and uiContext. Only
     * a successful load logs the click, with content derived from the watchable, and then opens
     * its details. A failed load leaves the click with no visible effect.
     */
    private final View.OnClickListener watchableListener = view -> {
        BulletinManager.Action action = (BulletinManager.Action) view.getTag(R.id.bulletin_action_id);
        Single<Watchable> watchable;
        if (action.titleUrl != null) {
            watchable = PrivirelApplication.getInstance().getWatchableApi().getWatchable(action.titleUrl);
        } else {
            watchable = PrivirelApplication.getInstance().getWatchableApi().getTitle(action.id, action.uiContext);
        }
        // The tags are read before subscribing, so the success lambda logs the values the button
        // held at click time.
        String title = view.getTag(R.id.bulletin_item_title) == null ? null : (String) view.getTag(R.id.bulletin_item_title);
        String id = view.getTag(R.id.bulletin_item_id) == null ? null : (String) view.getTag(R.id.bulletin_item_id);
        watchable.subscribe(watchable1 -> {
                    PrivirelAnalytics.INSTANCE
                            .getNews()
                            .logCommunicationNewsItemClick(
                                    "news-view",
                                    new PrivirelContainer("news", title, id),
                                    AnalyticsHelpers.createPrivirelContent(watchable1),
                                    null);
                    WatchableUtil.openWatchableDetails(watchable1, null, view.getContext(), null);
                },
                throwable -> {
                    // loading errors are ignored
                });
    };

    /**
     * Maps the action id, as a product id, to program library metadata. The click is logged before
     * the lookup, so a null mapping logs but opens nothing. A match opens the library at its
     * svodCategoryId, with -1L as the second id.
     */
    private final View.OnClickListener libraryListener = view -> {
        BulletinManager.Action action = (BulletinManager.Action) view.getTag(R.id.bulletin_action_id);
        sendBulletinSelectGAEvent(view, action, "library", "news");
        MetaFactory.MetaProgramLibrary library = MetaFactory.productIdToProgramLibraryMetaData(Long.parseLong(action.id));
        if (library != null) {
            Context context = view.getContext();
            context.startActivity(IntentHelper.newProgramLibraryIntent(context, library.svodCategoryId, -1L));
        }
    };

    /**
     * A null initialItems gives an empty adapter. theme and clickListener may also be null;
     * binding skips theming when theme is null.
     */
    public BulletinsAdapter(List<BulletinManager.BulletinItem> initialItems, int maxWidth, int resourceId, ThemeEvaluator theme, View.OnClickListener clickListener) {
        width = maxWidth;

        if (maxWidth > 0) {
            // 16:9 image height
            height = (int) (maxWidth * 9f / 16f);
        }

        if (initialItems != null) {
            data.addAll(initialItems);
        }
        this.resourceId = resourceId;
        onClickListener = clickListener;
        this.theme = theme;
    }

    /**
     * Caches the card's subviews. For stripe_item layouts it also restyles the reused stripe card
     * once, at creation, rather than on every bind.
     */
    static class BulletinItemHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView title;
        private TextView details;
        private TextView description;
        private LinearLayout actionLayout;

        BulletinItemHolder(View view, int layout) {
            super(view);
            // The stripe card hides its progress, play, channel and info views, forces the details
            // line visible, zeroes the side guidelines and clears the card background. The cast
            // below requires the layout's root to be a CardView.
            if (layout == R.layout.stripe_item) {
                image = view.findViewById(R.id.image);
                title = view.findViewById(R.id.title);
                details = view.findViewById(R.id.additional_details);

                view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                view.findViewById(R.id.play_button).setVisibility(View.GONE);
                view.findViewById(R.id.channel_icon).setVisibility(View.GONE);
                view.findViewById(R.id.info_icon).setVisibility(View.GONE);

                details.setVisibility(View.VISIBLE);

                Guideline left = view.findViewById(R.id.left_margin);
                Guideline right = view.findViewById(R.id.right_margin);
                Space space = view.findViewById(R.id.bottom_space);

                CardView cardView = (CardView) view;

                left.setGuidelineBegin(0);
                right.setGuidelineEnd(0);

                space.getLayoutParams().height = view.getResources().getDimensionPixelSize(R.dimen.stripe_regular_details_margin_bottom);

                cardView.setCardBackgroundColor(Color.TRANSPARENT);
            } else {
                // Every layout other than stripe_item is looked up through the bulletin_* ids.
                image = view.findViewById(R.id.bulletin_image);
                title = view.findViewById(R.id.bulletin_title);
                details = view.findViewById(R.id.bulletin_date);

            }
            // Both are looked up for every layout. A layout without these ids gets null, which
            // onBindViewHolder checks before using them.
            description = view.findViewById(R.id.bulletin_description);
            actionLayout = view.findViewById(R.id.bulletin_actions);
        }

    }

    public List<BulletinManager.BulletinItem> getBulletinItems() {
        return new ArrayList<>(data);
    }

    /**
     * No bounds check; an invalid position throws from the list.
     */
    public BulletinManager.BulletinItem getItemAt(int position) {
        return data.get(position);
    }

    /**
     * A null list is ignored and the current items stay. An empty list clears the adapter.
     */
    public void setData(List<BulletinManager.BulletinItem> items) {
        if (items != null) {
            data.clear();
            data.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onBindViewHolder(@NonNull BulletinItemHolder holder, int position) {
        BulletinManager.BulletinItem item = data.get(position);
        holder.title.setText(item.title);
        // Without a date the details line is removed from layout; for stripe cards this overrides
        // the VISIBLE set in the holder.
        if (item.date != null) {
            holder.details.setText(formatter.format(item.date));
            holder.details.setVisibility(View.VISIBLE);
        } else {
            holder.details.setVisibility(View.GONE);
        }

        // The same placeholder is used while loading and when the image load fails.
        Picasso.get()
                .load(item.imageUrl)
                .placeholder(R.drawable.placeholder_for_bulletins)
                .error(R.drawable.placeholder_for_bulletins)
                .into(holder.image);

        if (holder.description != null) {
            holder.description.setText(item.description);
        }

        if (theme != null) {
            theme.apply(ThemeDefinition.Color.NEUTRAL_700, holder.title, holder.details);
        }

        // Buttons are rebuilt on every bind because holders are recycled. removeAllViews keeps a
        // reused holder from piling up buttons from earlier items.
        if (holder.actionLayout != null) {
            holder.actionLayout.removeAllViews();

            Resources res = holder.itemView.getResources();

            // Zero-height view with weight 1, added first. In a vertical layout it takes up the
            // spare space above the buttons.
            View spacer = new View(holder.itemView.getContext());
            LinearLayout.LayoutParams space = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            space.weight = 1;
            spacer.setLayoutParams(space);
            holder.actionLayout.addView(spacer);

            for (BulletinManager.Action action : item.actions) {
                // Inflated with attachToRoot false, so the button gets layout params from
                // actionLayout and its top margin can be set before it is added.
                IconButton button = (IconButton) LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.icon_button, holder.actionLayout, false);

                ((ViewGroup.MarginLayoutParams) button.getLayoutParams()).setMargins(0, res.getDimensionPixelSize(R.dimen.bulletin_action_spacing), 0, 0);

                switch (action.type) {
                    case OpenEpg:
                        button.setText(R.string.bulletin_open_epg);
                        button.setBackgroundColor(ResourcesCompat.getColor(res, R.color.secondary_blue_600, null));
                        button.setOnClickListener(epgListener);
                        break;

                    case OpenWatchable:
                        button.setText(R.string.bulletin_open_watchable);
                        button.setBackgroundColor(ResourcesCompat.getColor(res, R.color.secondary_blue_600, null));
                        button.setOnClickListener(watchableListener);
                        break;

                    case OpenProgramLibrary:
                        // -1 marks no text. Any library id other than the one checked below gets a
                        // GONE button, which is still tagged and added.
                        int text = -1;
                        // only the HBO program library has a button text
                        if (Long.parseLong(action.id) == 2171L) {
                            text = R.string.bulletin_open_hbo;
                        }
                        if (text != -1) {
                            button.setText(text);
                            button.setBackgroundColor(ResourcesCompat.getColor(res, R.color.secondary_blue_600, null));
                            button.setOnClickListener(libraryListener);
                        } else {
                            button.setVisibility(View.GONE);
                        }
                        break;

                    case OpenRentals:
                        button.setText(R.string.bulletin_open_rentals);
                        button.setBackgroundColor(ResourcesCompat.getColor(res, R.color.secondary_blue_600, null));
                        button.setOnClickListener(rentalListener);
                        break;
                    case OpenEvv:
                        button.setText(R.string.bulletin_open_viaplay);
                        button.setBackgroundColor(ResourcesCompat.getColor(res, R.color.secondary_blue_600, null));
                        button.setOnClickListener(evvListener);
                        break;
                    case OpenRuutu:
                        button.setText(R.string.bulletin_open_ruutu);
                        button.setBackgroundColor(ResourcesCompat.getColor(res, R.color.secondary_blue_600, null));
                        button.setOnClickListener(ruutuListener);
                        break;
                }
                // Set after the switch, so every button carries these tags, hidden ones included.
                // The listeners and sendBulletinSelectGAEvent read them on click.
                button.setTag(R.id.bulletin_action_id, action);
                button.setTag(R.id.bulletin_item_id, item.id);
                button.setTag(R.id.bulletin_item_title, item.title);

                holder.actionLayout.addView(button);
            }
        }
        // The card-level onClickListener receives this view, so the item id can be read from its
        // tag.
        holder.itemView.setTag(item.id);
    }

    @NonNull
    @Override
    public BulletinItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Needs a Context for the format string, which is why it is created here rather than in
        // the constructor.
        if (formatter == null) {
            formatter = new SimpleDateFormat(parent.getContext().getResources().getString(R.string.bulletin_date_format), PrivirelApplication.getLocale());
        }
        View v = LayoutInflater.from(parent.getContext()).inflate(resourceId, parent, false);
        BulletinItemHolder holder = new BulletinItemHolder(v, resourceId);
        // For stripe cards only the image is resized, to width by the 16:9 height. For other
        // layouts the root's width is set and its height is left alone.
        if (width > 0) {
            ViewGroup.LayoutParams layoutContainer;
            if (resourceId == R.layout.stripe_item) {
                layoutContainer = holder.image.getLayoutParams();
            } else {
                layoutContainer = v.getLayoutParams();
            }
            if (resourceId == R.layout.stripe_item) {
                layoutContainer.height = height;
            }
            layoutContainer.width = width;
        }

        v.setOnClickListener(onClickListener);
        return holder;
    }
}
