/*
 * Shows a grid of watchable items as one section of a sectioned RecyclerView, with an optional
 * sort-options row in front of it. The constructor builds a WatchableAdapter, subscribes to the
 * block's content on the main thread, and relays the adapter's change notifications into this
 * section. When sort options exist, each position is shifted by one: section position 0 is the
 * sort row (view type 100) and section position n maps to adapter position n-1. getItemCount,
 * getItemViewType, onBindViewHolder and every relayed notification apply this same offset. The
 * span count is worked out from the first width passed to getMaxSpanCount and then cached.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableAdapter;
import com.welvofen.privirel.ng.ui.vod.CoverOrientation;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.List;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.Content;
import privirel.ng.mediamorph.data.ItemBlockStyle;
import privirel.ng.mediamorph.data.SortOption;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.ViewDefinitionBlock;
import privirel.ng.mediamorph.data.WatchableGridBlock;

public class GridBlock extends SectionAdapter.Section implements ViewDefinitionBlock {
    private final WatchableAdapter adapter;
    private final WatchableGridBlock blockDefinition;
    private final String defaultSortOption;
    /**
     * Kept only until the first insertion from the adapter, then set to null, so readyForLayout
     * fires at most once per GridBlock.
     */
    private WatchableDetailsBlock.SectionReadyForLayoutInterface readyInterface;

    public interface SortListener {
        void onSort(SortOption option);
    }

    private class SortOptionsHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final TextView textView;

        SortOptionsHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.mediamorph_menu_item_text);
            image = itemView.findViewById(R.id.mediamorph_menu_item_arrow);
        }
    }

    private final Context context;
    private final SortListener sortListener;
    /**
     * Zero means not yet computed. getMaxSpanCount sets it on its first call and keeps that value
     * afterwards, even if later calls pass another width.
     */
    private int preferableSpanCount = 0;
    /**
     * Replaced each time a sort-row holder is created. The row's click listener reads this field,
     * so it shows the most recent popup.
     */
    private PopupMenu sortPopup;
    private final ThemeEvaluator theme;

    public GridBlock(
            final Context context,
            final WatchableGridBlock blockDefinition,
            final Container currentContainer,
            final WatchableDetailsBlock.SectionReadyForLayoutInterface readyInterface,
            final ThemeDefinition theme,
            final GridBlock.SortListener sortListener,
            final ActivityResultLauncher activityResultLauncher
    ) {
        this.context = context;
        this.blockDefinition = blockDefinition;
        this.sortListener = sortListener;
        this.theme = new ThemeEvaluator(theme, blockDefinition.getTheme(), context);

        // With no container given, one is built from the block definition itself.
        final Container container = currentContainer == null ? new Container(blockDefinition) : currentContainer;

        this.adapter = new WatchableAdapter(
                context,
                container,
                blockDefinition.getItemBlockStyle(),
                this.theme,
                activityResultLauncher
        );

        // Only the landscape item style changes the cover orientation; every other style keeps the
        // adapter's default.
        if (ItemBlockStyle.LANDSCAPE.equals(blockDefinition.getItemBlockStyle())) {
            this.adapter.setCoverOrientation(CoverOrientation.Landscape);
        }

        this.readyInterface = readyInterface;

        // Content is observed on the main thread, so the adapter update and the notifications it
        // relays both run on the UI thread.
        blockDefinition.getContent().observeOn(AndroidSchedulers.mainThread()).subscribe(
                // onSuccess
                content -> {
                    // readyForLayout is called from the onItemRangeInserted callback.
                    adapter.setContent(content, false);
                },
                // onError
                error -> {
                    // On error the adapter is given empty content.
                    adapter.setContent(null, false);
                }
        );

        // Relays each adapter notification to the section, adding one to positions when the sort
        // row sits at position 0.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // Example: with sort options, an adapter change at 3 for 2 items is reported as
                // section positions 4 and 5.
                notifyItemRangeChanged(positionStart + (hasSortOptions() ? 1 : 0), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Inserted ranges are reported as changed ranges at the shifted position, and the
                // first insertion also signals that layout can proceed.
                notifyItemRangeChanged(positionStart + (hasSortOptions() ? 1 : 0), itemCount);
                if (GridBlock.this.readyInterface != null) {
                    GridBlock.this.readyInterface.readyForLayout();
                    GridBlock.this.readyInterface = null;
                }
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + (hasSortOptions() ? 1 : 0), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // Both ends of the move are shifted by the same offset.
                notifyItemMoved(fromPosition + (hasSortOptions() ? 1 : 0), toPosition + (hasSortOptions() ? 1 : 0));
            }
        });

        // Label used by the sort row when no option is marked active.
        this.defaultSortOption = context.getString(R.string.default_sort_option_name);
    }

    /**
     * Returns the title of the first active option in list order, or the default label if none is
     * active.
     */
    private String getActiveSortOption() {

        for (final SortOption sortOption : blockDefinition.getSortOptions()) {
            if (sortOption.isActive()) {
                return sortOption.getTitle();
            }
        }

        return defaultSortOption;
    }

    private boolean hasSortOptions() {
        return !Utility.isEmpty(blockDefinition.getSortOptions());
    }

    @Override
    public WatchableGridBlock getBlock() {
        return blockDefinition;
    }

    @Override
    public int getItemCount() {
        // Example: 10 adapter items with sort options give 11 section items; without sort options
        // the count is 10.
        return adapter.getItemCount() + (hasSortOptions() ? 1 : 0);
    }

    @Override
    public int getItemViewType(final int position) {

        if (hasSortOptions()) {
            if (position == 0) {
                // The sort row's view type; onCreateViewHolder checks for the same value. An
                // adapter view type of 100 would also be built as a sort row.
                return 100;
            }
            return adapter.getItemViewType(position - 1);
        }

        return this.adapter.getItemViewType(position);
    }

    @Override
    public int getMaxSpanCount(final int availableWidth) {
        if (preferableSpanCount == 0) {

            int itemWidth;

            // Landscape items use the cover height dimension as their width, and portrait items
            // use the cover width.
            if(ItemBlockStyle.LANDSCAPE.equals(blockDefinition.getItemBlockStyle())) {
                itemWidth = context.getResources().getDimensionPixelSize(R.dimen.vod_cover_height);
            } else {
                itemWidth = context.getResources().getDimensionPixelSize(R.dimen.vod_cover_width);
            }

            // Example: 1080 px available with 300 px items gives 3 spans, and the adapter is told
            // each item gets 360 px. A width narrower than one item still gives 1 span.
            preferableSpanCount = Math.max(availableWidth / itemWidth, 1);
            adapter.setAvailableItemWidth(availableWidth / preferableSpanCount);
        }

        return preferableSpanCount;
    }

    @Override
    public int getPreferableSpanCount(final int position, final int availableWidth) {
        // If we have sort options, the first view item will be the options row.
        // Which should be span count 1
        if (hasSortOptions() && position == 0) {
            return 1;
        }
        return getMaxSpanCount(availableWidth);
    }

    @Override
    public String getTitle() {
        // Returns null when no block definition is held.
        return blockDefinition != null
                ? blockDefinition.getTitle()
                : null;
    }

    public WatchableAdapter getWatchableAdapter() {
        return adapter;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Position 0 only needs the active sort title. The rest are bound by the adapter at the
        // unshifted position.
        if (hasSortOptions()) {
            if (position == 0) {
                ((SortOptionsHolder) holder).textView.setText(getActiveSortOption());
                return;
            }
            this.adapter.onBindViewHolder(holder, position - 1);
        } else {
            this.adapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        if (viewType == 100) {
            // Builds the sort row: applies theme colors, aligns it to the right, and attaches a
            // popup menu of the options.
            final SortOptionsHolder holder = new SortOptionsHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.mediamorph_sub_menu_item, parent, false));
            theme.apply(ThemeDefinition.Color.NEUTRAL_700, holder.textView);
            theme.applyColor(ThemeDefinition.Color.NEUTRAL_700, holder.image.getDrawable());

            // The row is stretched to full width so the end constraints below can push the text
            // and arrow to the right edge.
            holder.itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            final ConstraintSet constraintSet = new ConstraintSet();
            final ConstraintLayout layout = (ConstraintLayout) holder.itemView;
            constraintSet.clone(layout);
            // Start constraints are cleared, then the arrow is tied to the parent's end and the
            // text to the arrow's start, so both sit at the right.
            constraintSet.clear(R.id.mediamorph_menu_item_text, ConstraintSet.START);
            constraintSet.clear(R.id.mediamorph_menu_item_arrow, ConstraintSet.START);
            constraintSet.connect(
                    R.id.mediamorph_menu_item_text,
                    ConstraintSet.END,
                    R.id.mediamorph_menu_item_arrow,
                    ConstraintSet.START
            );
            constraintSet.connect(
                    R.id.mediamorph_menu_item_arrow,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END
            );
            constraintSet.applyTo(layout);

            // The popup is anchored to the arrow image, but the whole row opens it.
            this.sortPopup = new PopupMenu(parent.getContext(), holder.image);
            sortPopup.setOnMenuItemClickListener(menuItem -> {
                // The menu item id is the option's index, assigned in the loop below, so this
                // lookup relies on the sort-options list keeping the same order.
                final SortOption option = blockDefinition.getSortOptions().get(menuItem.getItemId());
                // Picking the option that is already active does nothing.
                if (!option.isActive() && sortListener != null) {
                    sortListener.onSort(option);
                }
                return true;
            });
            final Menu menu = sortPopup.getMenu();
            menu.clear();

            final List<SortOption> sortOptions = blockDefinition.getSortOptions();
            for (int i = 0; i < sortOptions.size(); i++) {
                final SortOption sortOption = sortOptions.get(i);
                final MenuItem item = menu.add(0, i, 0, sortOption.getTitle());
                // Only the active option is made checkable, so it alone shows a check mark.
                item.setCheckable(sortOption.isActive());
                item.setChecked(sortOption.isActive());
            }

            holder.itemView.setOnClickListener(view -> this.sortPopup.show());

            return holder;
        }
        // Every other view type is created by the wrapped adapter.
        return this.adapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void stop() {
        // Stopping the section also stops the adapter.
        super.stop();
        if (adapter != null) {
            adapter.stop();
        }
    }
}
