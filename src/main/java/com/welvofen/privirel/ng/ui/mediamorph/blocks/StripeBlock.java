/*
 * A WatchableAdapter holds the stripe's items while the section itself reports only zero or one
 * row to the outer SectionAdapter. The constructor builds the adapter, reads any saved scroll
 * state, registers a data observer and starts loading through updateData; arriving content fills
 * the adapter, whose change notifications run updateVisibility to insert or remove the row.
 * onCreateViewHolder builds the inner horizontal list on that same adapter, onBindViewHolder
 * applies theme and restored scroll state, saveState stores the scroll position under the block
 * id, and stop ends loading.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.GroupLinkListener;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableAdapter;
import com.welvofen.privirel.ng.ui.vod.CoverOrientation;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import privirel.ng.hal.AsyncResource;
import privirel.ng.mediamorph.data.Block;
import privirel.ng.mediamorph.data.Content;
import privirel.ng.mediamorph.data.GroupLink;
import privirel.ng.mediamorph.data.ItemBlockStyle;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.ViewDefinitionBlock;
import privirel.ng.mediamorph.data.WatchableStripeBlock;

/**
 * A titled horizontal stripe of watchables. It is one row of the outer list while the stripe has
 * items and none while it is empty. When the block has a detail view, the title and a trailing
 * item open it as a new view.
 */
public class StripeBlock extends SectionAdapter.Section implements ViewDefinitionBlock {

    private final WatchableStripeBlock blockDefinition;
    private final GroupLinkListener linkListener;
    /**
     * Combines the view-level theme with the block's own theme; used for the header colors here
     * and passed into the adapter for the items.
     */
    private final ThemeEvaluator theme;
    /**
     * Analytics container for this block, tagged with the screen id, and passed to the adapter,
     * the link listener and the list analytics.
     */
    private final Container container;
    private final WatchableAdapter adapter;
    /**
     * True only when the configuration list exists and contains DIRECT_PLAY; handed to the adapter
     * with every content update.
     */
    private final boolean directPlay;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Scroll state read from the saved bundle, held until the first bind applies it, and returned
     * by saveState if no row has been created yet.
     */
    private Parcelable state;
    private Disposable contentDisposable;
    /**
     * Whether the row is currently reported to the outer list; updateVisibility compares it with
     * the adapter data so insert and remove are sent only on a change.
     */
    private boolean hasItems;

    public StripeBlock(final WatchableStripeBlock blockDefinition,
                       final GroupLinkListener linkListener,
                       final Bundle savedState,
                       final ThemeDefinition theme,
                       final Context context,
                       final ActivityResultLauncher activityResultLauncher,
                       final String viewDefinitionId) {
        this.blockDefinition = blockDefinition;
        this.linkListener = linkListener;
        this.theme = new ThemeEvaluator(theme, blockDefinition.getTheme(), context);
        this.container = new Container(blockDefinition);
        this.container.setScreenName(viewDefinitionId);
        this.directPlay = blockDefinition.getConfigurations() != null
                && blockDefinition.getConfigurations().contains(WatchableStripeBlock.Configuration.DIRECT_PLAY);

        // Saved state is keyed by block id, so a block without an id neither restores nor saves
        // its scroll position.
        if (savedState != null && blockDefinition.getId() != null) {
            final Bundle sectionState = savedState.getBundle(blockDefinition.getId());
            if (sectionState != null) {
                state = sectionState.getParcelable("stripe_block_layout_state");
            }
        }

        adapter = new WatchableAdapter(context, container, blockDefinition.getItemBlockStyle(), this.theme, activityResultLauncher);
        if (ItemBlockStyle.LANDSCAPE.equals(blockDefinition.getItemBlockStyle())) {
            adapter.setCoverOrientation(CoverOrientation.Landscape);
        }
        if (blockDefinition.getDetailView() != null) {
            // Adds the trailing item that opens the detail view, the same action as clicking the
            // header row.
            adapter.addDetailsItem(blockDefinition.getDetailView(), v -> openDetailView());
        }

        // The stripe row appears when the first items arrive and goes away when the list empties.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                updateVisibility();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                updateVisibility();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                updateVisibility();
            }
        });

        // Loading starts at once; hasItems is still false, so the section begins with no row.
        updateData(false);
    }

    private void updateVisibility() {
        // Example: the first non-empty content flips hasItems and inserts row 0, later non-empty
        // updates send nothing, and an update that leaves the data empty removes row 0.
        final boolean nowHasItems = !adapter.getData().isEmpty();
        if (nowHasItems && !hasItems) {
            hasItems = true;
            notifyItemInserted(0);
        } else if (!nowHasItems && hasItems) {
            hasItems = false;
            notifyItemRemoved(0);
        }
    }

    private void openDetailView() {
        final AsyncResource detailView = blockDefinition.getDetailView();
        // Nothing happens when the detail view has no link or no listener was supplied; the opened
        // view takes the block title.
        if (detailView != null && detailView.getLink() != null && linkListener != null) {
            linkListener.linkSelected(new GroupLink(detailView.getLink().getHref(), blockDefinition.getTitle(), true), container);
        }
    }

    /**
     * Loads the stripe content again; with forceRefresh the cached content is dropped first.
     */
    public void updateData(boolean forceRefresh) {
        final AsyncResource<Content> content = blockDefinition.getContent();
        if (content == null) {
            return;
        }
        // Disposing the previous subscription first keeps an older load from overwriting newer
        // content when it finishes later.
        if (contentDisposable != null) {
            contentDisposable.dispose();
        }
        // Results are delivered on the main thread because they change the adapter; an error does
        // not propagate but sets null content.
        contentDisposable = (forceRefresh ? content.forceRefresh() : content)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(c -> adapter.setContent(c, directPlay), error -> adapter.setContent(null, directPlay));
    }

    /**
     * Sends the item list analytics for the items of this stripe that are on screen.
     */
    public void indicateStripeVisibility() {
        // Nothing is sent before the inner list exists, that is before the row was first created.
        if (recyclerView == null) {
            return;
        }
        final AnalyticsHelpers.ItemListAnalyticsHelper helper = AnalyticsHelpers.getItemListAnalyticsHelper();
        final int first = helper.getFirstItemIndex(recyclerView);
        final int last = helper.getLastItemIndex(recyclerView, first);
        helper.sendViewItemListAnalytics(recyclerView, container, adapter, first, last);
    }

    @Override
    public String getTitle() {
        return blockDefinition.getTitle();
    }

    @Override
    public Block getBlock() {
        return blockDefinition;
    }

    @Override
    public int getItemCount() {
        // The whole stripe, header and inner list, is one row of the outer list.
        return hasItems ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stripe_block, parent, false);
        final ViewHolder holder = new ViewHolder(view);

        // A new layout manager is made per created holder, and the field keeps the latest one,
        // which restore and saveState use.
        layoutManager = new LinearLayoutManager(parent.getContext(), RecyclerView.HORIZONTAL, false);
        holder.recyclerView.setLayoutManager(layoutManager);
        // Disabled so the inner list does not take part in the outer list's nested scrolling.
        holder.recyclerView.setNestedScrollingEnabled(false);
        holder.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Example with 3 items: item 0 gets the stripe margin on the left and the item
                // spacing on the right, item 1 only the spacing, item 2 the stripe margin on the
                // right; a single item gets the margin on both sides.
                final int position = parent.getChildAdapterPosition(view);
                if (position == 0) {
                    outRect.left = parent.getResources().getDimensionPixelSize(R.dimen.stripe_horizontal_margin);
                }
                if (position == state.getItemCount() - 1) {
                    outRect.right = parent.getResources().getDimensionPixelSize(R.dimen.stripe_horizontal_margin);
                } else {
                    outRect.right = parent.getResources().getDimensionPixelSize(R.dimen.stripe_item_spacing);
                }
            }
        });
        holder.recyclerView.setAdapter(adapter);
        // Kept so indicateStripeVisibility can read the visible item range.
        recyclerView = holder.recyclerView;
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final ViewHolder holder = (ViewHolder) viewHolder;
        holder.title.setText(blockDefinition.getTitle());
        holder.title.setVisibility(blockDefinition.getTitle() != null ? View.VISIBLE : View.GONE);
        holder.itemView.setContentDescription(blockDefinition.getTitle());
        theme.applyColor(ThemeDefinition.Color.NEUTRAL_700, holder.title);
        theme.applyColor(ThemeDefinition.Color.NEUTRAL_700, holder.open.getDrawable());
        holder.itemView.setBackgroundColor(theme.getBackgroundColor());

        final boolean hasDetailView = blockDefinition.getDetailView() != null;
        holder.open.setVisibility(hasDetailView ? View.VISIBLE : View.GONE);
        // Without a detail view the listener is cleared, so clicking the header does nothing.
        holder.itemView.setOnClickListener(hasDetailView ? v -> openDetailView() : null);

        // Saved scroll state is applied once, on the first bind after it was restored.
        if (state != null) {
            // layoutManager is set here because onCreateViewHolder runs before the first bind of
            // its holder.
            layoutManager.onRestoreInstanceState(state);
            state = null;
        }
    }

    @Override
    public void saveState(final Bundle bundle) {
        if (blockDefinition.getId() == null) {
            return;
        }
        // Uses the live layout manager once the row exists; otherwise passes on the
        // still-unapplied restored state so it survives another save.
        final Parcelable layoutState = layoutManager != null ? layoutManager.onSaveInstanceState() : state;
        if (layoutState != null) {
            final Bundle sectionState = new Bundle();
            sectionState.putParcelable("stripe_block_layout_state", layoutState);
            bundle.putBundle(blockDefinition.getId(), sectionState);
        }
    }

    @Override
    public void stop() {
        if (contentDisposable != null) {
            contentDisposable.dispose();
        }
        // After this the adapter is stopped and no content subscription is left; a later
        // updateData call subscribes again.
        adapter.stop();
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageView open;
        private final RecyclerView recyclerView;

        ViewHolder(final View view) {
            super(view);
            title = view.findViewById(R.id.stripe_title);
            open = view.findViewById(R.id.stripe_open);
            recyclerView = view.findViewById(R.id.recycler);
        }
    }
}
