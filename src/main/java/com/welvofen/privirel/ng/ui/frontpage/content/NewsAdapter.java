/*
 * Binds bulletin items to list rows for two layouts: the front-page landscape item and a larger
 * news item. The constructor copies the items and derives a width from the height,
 * onCreateViewHolder inflates the chosen layout and resizes it, and onBindViewHolder fills in the
 * title, date, image and description and rebuilds one button per action. Each button carries tags
 * for its action, item id and item title. The shared click listeners read those tags to build an
 * analytics select event and open the matching screen, while the row's own tag holds the item id
 * for the caller's row listener.
 */
package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Analytics;
import com.welvofen.privirel.ng.analytics.CustomDimension;
import com.welvofen.privirel.ng.model.BulletinManager;
import com.welvofen.privirel.ng.model.IntentHelper;
import com.welvofen.privirel.ng.model.MetaFactory;
import com.welvofen.privirel.ng.ui.controls.IconButton;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;
import com.welvofen.privirel.ui.MainActivity;
import com.welvofen.privirel.ui.PrivirelApplication;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.Watchable;

class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsItemHolder> {

    /**
     * The adapter's own copy of the items; setData replaces its contents rather than the list
     * itself, so getItemCount and getItemAt always read this one instance.
     */
    private final List<BulletinManager.BulletinItem> data = new ArrayList<>();
    /**
     * Created lazily in onCreateViewHolder from a localized format string; onBindViewHolder relies
     * on that, since a holder is always created before it is bound.
     */
    private SimpleDateFormat formatter;
    private int resourceId;
    /**
     * Stays 0 unless the constructor gets a positive height, and 0 turns off all resizing in
     * onCreateViewHolder.
     */
    private int width = 0;
    private int height = 0;
    private View.OnClickListener onClickListener;
    private ThemeEvaluator theme;

    /**
     * Builds the shared select event from the title and item-id tags that onBindViewHolder puts on
     * each action button; callers add content dimensions and then send it.
     */
    private static Analytics.Event getNewsSelectGAEvent(View view) {
        return Analytics.event("communication", "select")
                .dimension(CustomDimension.CONTAINER_NAME, (String) view.getTag(R.id.news_item_title))
                .dimension(CustomDimension.CONTAINER_ID, (String) view.getTag(R.id.news_item_id))
                .dimension(CustomDimension.CONTAINER_TYPE,"news");
    }

    private final View.OnClickListener epgListener = v -> {
        // Open the EPG tab on the channel of the action.
        Intent intent = new Intent(v.getContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("goto_tab", 1);
        BulletinManager.Action action = (BulletinManager.Action) v.getTag(R.id.news_action_id);
        // action.id must be a decimal int; any other text makes parseInt throw before the event is
        // sent or the activity is started.
        intent.putExtra("channel", Integer.parseInt(action.id));

        Analytics.Event event = getNewsSelectGAEvent(v);
        event.dimension(CustomDimension.CONTENT_ID, action.id);
        event.dimension(CustomDimension.CONTENT_SOURCE, "epg");
        event.dimension(CustomDimension.CONTENT_TYPE, "channel");
        event.send();

        v.getContext().startActivity(intent);
    };

    /**
     * The rental and EVV buttons send only the item-level event, with no content dimensions, and
     * then open their screens through IntentHelper.
     */
    private final View.OnClickListener rentalListener = v -> {
        getNewsSelectGAEvent(v).send();
        Context context = v.getContext();
        context.startActivity(IntentHelper.newRentalIntent(context));
    };

    private final View.OnClickListener evvListener = v -> {
        getNewsSelectGAEvent(v).send();
        Context context = v.getContext();
        context.startActivity(IntentHelper.newEVVIntent(context));
    };

    /**
     * Fetches the watchable asynchronously: by URL when the action has a titleUrl, otherwise by id
     * and uiContext. The analytics event is sent only after the fetch succeeds, because its
     * content id and name come from the result.
     */
    private final View.OnClickListener watchableListener = v -> {
        BulletinManager.Action action = (BulletinManager.Action) v.getTag(R.id.news_action_id);
        (action.titleUrl != null
                ? PrivirelApplication.getInstance().getWatchableApi().getWatchable(action.titleUrl)
                : PrivirelApplication.getInstance().getWatchableApi().getTitle(action.id, action.uiContext))
                .subscribe(result -> {
                    // The result is cast without a check, so both API calls must emit Watchable
                    // objects.
                    Watchable watchable = (Watchable) result;
                    getNewsSelectGAEvent(v)
                            .dimension(CustomDimension.CONTENT_ID, watchable.getId())
                            .dimension(CustomDimension.CONTENT_NAME, watchable.getName())
                            .send();
                    WatchableUtil.openWatchableDetails(watchable, null, v.getContext(), null);
                },
                error -> {
                });
    };

    /**
     * Unlike the watchable listener, this sends the event before the lookup, so it is logged even
     * when no library matches.
     */
    private final View.OnClickListener libraryListener = v -> {
        getNewsSelectGAEvent(v).send();
        BulletinManager.Action action = (BulletinManager.Action) v.getTag(R.id.news_action_id);
        // action.id must be a decimal long; the same id is parsed during bind to choose the button
        // text.
        long id = Long.parseLong(action.id);

        MetaFactory.MetaProgramLibrary lib = MetaFactory.productIdToProgramLibraryMetaData(id);

        // A null lookup result leaves the click with no navigation.
        if (lib != null) {
            Context context = v.getContext();
            context.startActivity(IntentHelper.newProgramLibraryIntent(context, lib.svodCategoryId, -1L));
        }
    };

    /**
     * A height of 0 or less means no sizing, and items may be null for an initially empty adapter;
     * theme and onClickListener may be null too.
     */
    NewsAdapter(List<BulletinManager.BulletinItem> items, int height, int resourceId, ThemeEvaluator theme, View.OnClickListener onClickListener) {
        this.height = height;

        if (height > 0) {
            // The width is twice the height: a height of 180 gives 180 / 9 * 18 = 360.
            width = (int)(height / 9.0f * 18.0f);
        }

        if (items != null) {
            data.addAll(items);
        }

        this.resourceId = resourceId;
        this.onClickListener = onClickListener;
        this.theme = theme;
    }

    /**
     * A null list is ignored and the current rows are kept; otherwise the rows are replaced and
     * the whole list is redrawn.
     */
    public void setData(List<BulletinManager.BulletinItem> items) {
        if (items != null) {
            data.clear();
            data.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public NewsItemHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (formatter == null) {
            formatter = new SimpleDateFormat(viewGroup.getContext().getResources().getString(R.string.news_date_format), PrivirelApplication.getLocale());
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(resourceId, viewGroup, false);
        NewsItemHolder holder = new NewsItemHolder(view, resourceId);

        // For the landscape layout only the image gets the fixed height, and the row width is left
        // to the layout. For other layouts the whole row gets the derived width and its height is
        // left alone. Example: a height of 180 makes the landscape image 180 px tall, or makes
        // another layout's row 360 px wide.
        if (width > 0) {
            ViewGroup.LayoutParams params;

            if (resourceId == R.layout.frontpage_landscape_item) {
                params = holder.image.getLayoutParams();
            } else {
                params = view.getLayoutParams();
            }

            if (resourceId == R.layout.frontpage_landscape_item) {
                params.height = height;
            } else {
                params.width = width;
            }
        }

        // The same row listener is set on every holder; a listener that needs the item reads the
        // item-id tag set at the end of onBindViewHolder.
        view.setOnClickListener(onClickListener);

        return holder;
    }

    @Override
    public void onBindViewHolder(NewsItemHolder itemHolder, int position) {
        BulletinManager.BulletinItem item = data.get(position);
        itemHolder.title.setText(item.title);

        // A null date hides the view; the landscape holder forces the date visible at creation, so
        // this branch also undoes that.
        if (item.date != null) {
            itemHolder.date.setText(formatter.format(item.date));
            itemHolder.date.setVisibility(View.VISIBLE);
        } else {
            itemHolder.date.setVisibility(View.GONE);
        }

        // The same placeholder covers both loading and a failed load, so a recycled row shows the
        // placeholder rather than its old image until the new one arrives.
        Picasso
                .get()
                .load(item.imageUrl)
                .placeholder(R.drawable.placeholder_for_news)
                .error(R.drawable.placeholder_for_news)
                .into(itemHolder.image);

        // Only layouts containing a description view have one; for the others the holder field is
        // null.
        if (itemHolder.description != null) {
            itemHolder.description.setText(item.description);
        }

        if (theme != null) {
            // The theme is null for the full news list, which keeps the layout's own colors.
            theme.apply(ThemeDefinition.Color.NEUTRAL_700, itemHolder.title, itemHolder.date);
        }

        if (itemHolder.actionLayout != null) {
            // Holders are recycled, so the buttons of the previously bound item are removed before
            // rebuilding.
            itemHolder.actionLayout.removeAllViews();

            Resources res = itemHolder.itemView.getResources();

            // Weighted spacer pushes the action buttons to the bottom
            View gravityTaker = new View(itemHolder.itemView.getContext());
            LinearLayout.LayoutParams gravParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            gravParams.weight = 1.0f;
            gravityTaker.setLayoutParams(gravParams);
            itemHolder.actionLayout.addView(gravityTaker);

            // item.actions is iterated without a null check, so every item bound to a layout with
            // an action area needs a non-null list.
            for(BulletinManager.Action action : item.actions) {
                IconButton button = (IconButton)LayoutInflater.from(itemHolder.itemView.getContext()).inflate(R.layout.icon_button, itemHolder.actionLayout, false);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                // Each button gets a top margin from news_action_spacing so that stacked buttons
                // stay apart.
                params.setMargins(0, res.getDimensionPixelSize(R.dimen.news_action_spacing), 0, 0);

                switch (action.type) {
                    case OpenRentals:
                        button.setText(R.string.news_open_rentals);
                        button.setBackgroundColor(ResourcesCompat.getColor(res, R.color.secondary_blue_600, null));
                        button.setOnClickListener(rentalListener);
                        break;
                    case OpenEvv:
                        button.setText(R.string.news_open_evv);
                        button.setBackgroundColor(ResourcesCompat.getColor(res, R.color.secondary_blue_600, null));
                        button.setOnClickListener(evvListener);
                        break;
                    case OpenEpg:
                        button.setText(R.string.news_open_epg);
                        button.setBackgroundColor(ResourcesCompat.getColor(res, R.color.secondary_blue_600, null));
                        button.setOnClickListener(epgListener);
                        break;
                    case OpenWatchable:
                        button.setText(R.string.news_open_watchable);
                        button.setBackgroundColor(ResourcesCompat.getColor(res, R.color.secondary_blue_600, null));
                        button.setOnClickListener(watchableListener);
                        break;
                    case OpenProgramLibrary:
                        int textId = -1;

                        // An id that is not a decimal long throws here, during bind.
                        long id = Long.parseLong(action.id);

                        // Known program library product ids: C More, HBO and SF Kids
                        if (id == 9223372036854775805L) {
                            textId = R.string.news_open_cmore;
                        } else if (id == 2171L) {
                            textId = R.string.news_open_hbo;
                        } else if (id == 2726L) {
                            textId = R.string.news_open_sf_kids;
                        }

                        // Any id other than the three checked gets no text or listener and is
                        // hidden, but it is still tagged and added to the layout below.
                        if (textId != -1) {
                            button.setText(textId);
                            button.setBackgroundColor(ResourcesCompat.getColor(res, R.color.secondary_blue_600, null));
                            button.setOnClickListener(libraryListener);
                        } else {
                            button.setVisibility(View.GONE);
                        }
                        break;
                }

                // The listeners and getNewsSelectGAEvent read these tags back on click.
                button.setTag(R.id.news_action_id, action);
                button.setTag(R.id.news_item_id, item.id);
                button.setTag(R.id.news_item_title, item.title);
                itemHolder.actionLayout.addView(button);
            }
        }

        // Read back as a String by row click listeners, such as the one NewsSectionAdapter passes
        // in.
        itemHolder.itemView.setTag(item.id);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Positions index this adapter's copy; NewsFragment's scroll listener calls this for each
     * completely visible position.
     */
    public BulletinManager.BulletinItem getItemAt(int position) {
        return data.get(position);
    }

    /**
     * Looks up its views by different ids depending on the layout it was inflated from.
     */
    static class NewsItemHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title;
        private TextView date;
        private TextView description;
        private LinearLayout actionLayout;

        NewsItemHolder(View view, int resourceId) {
            super(view);

            // The landscape layout has a progress bar, play icon and channel icon that news rows
            // do not use, so they are hidden and the date is made visible.
            if (resourceId == R.layout.frontpage_landscape_item) {
                image = view.findViewById(R.id.image);
                title = view.findViewById(R.id.title);
                date = view.findViewById(R.id.date);

                view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                view.findViewById(R.id.play_icon).setVisibility(View.GONE);
                view.findViewById(R.id.channel_icon).setVisibility(View.GONE);

                date.setVisibility(View.VISIBLE);
            } else {
                image = view.findViewById(R.id.news_image);
                title = view.findViewById(R.id.news_title);
                date = view.findViewById(R.id.news_date);
            }

            // findViewById returns null when the inflated layout lacks these ids, and
            // onBindViewHolder checks for that before use.
            description = view.findViewById(R.id.news_description);
            actionLayout = view.findViewById(R.id.news_actions);
        }
    }
}
