/*
 * Shows a menu block's links as one section of a sectioned RecyclerView, either as a vertical list
 * of link rows or, in Sort style, as one row holding a nested grid. setLinks swaps the links and
 * style and reports the removed and inserted rows itself, so item count, view types and binding
 * all read whatever links and style are current. Taps in the list and in the grid go through one
 * shared handler, which may collapse the menu and then passes the link and a Container built from
 * the block definition to the listener.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.GenericViewHolder;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.mediamorph.GroupLinkListener;

import java.util.List;

import privirel.model.Utility;
import privirel.ng.mediamorph.data.GroupLink;
import privirel.ng.mediamorph.data.ViewMenuBlock;

public class MenuBlockLinks extends SectionAdapter.Section {
    public enum Style {
        Normal,
        Sort
    }

    /**
     * Raw list of GroupLink items, where null or empty means no rows. Both this section and the
     * nested sort grid read it, so replacing it through setLinks changes what both display.
     */
    private List links;
    private GroupLinkListener listener;
    /**
     * Null until setLinks is first called. Any value other than Sort lays the rows out as a plain
     * list.
     */
    private Style style;
    private ViewMenuBlock blockDefinition;
    /**
     * Shared by list rows and sort-grid cells. Each bound view carries its GroupLink as its tag,
     * and a view without one is ignored.
     */
    private View.OnClickListener clickAction = view -> {
        GroupLink link = (GroupLink) view.getTag();
        if (listener == null || link == null) {return;}

        if (!listener.isLinkToNewView(link))
        {
            // close the sub-menu unless the link opens a new view
            setLinks(null, style);
        }
        // The Container is built from this block's definition on every click, so the listener
        // learns which block the link came from.
        Container container = new Container(blockDefinition);
        listener.linkSelected(link, container );
    };

    private static class MenuItemViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        MenuItemViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.mediamorph_menu_item_text);
        }
    }

    public MenuBlockLinks(GroupLinkListener listener, ViewMenuBlock blockDefinition) {
        this.listener = listener;
        this.blockDefinition = blockDefinition;
    }

    @Override
    public int getItemCount() {
        // Sort style puts all links into one grid row plus a trailing divider, so five links still
        // give 2 rows.
        if (style == Style.Sort) {
            return Utility.isEmpty(links) ? 0 : 2;
        }
        // List style has one row per link plus a divider, so three links give 4 rows.
        return (links == null ? 0 : links.size() + 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (style == Style.Sort) {
            // View type 0 is a link row, 1 the nested sort grid and 2 the divider. In Sort style
            // row 0 is the grid and row 1 the divider.
            return position == 0 ? 1 : 2;
        }
        return position < links.size() ? 0 : 2;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 2) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.mediamorph_menu_item_divider, parent, false);
            return new GenericViewHolder(view);
        }
        if (viewType == 0) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.mediamorph_dropdown_menu_item, parent, false);
            return new MenuItemViewHolder(view);
        }
        RecyclerView view = (RecyclerView) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.sort_menu, parent, false);
        // Nested scrolling is off so the grid moves with the outer list instead of scrolling on
        // its own.
        view.setNestedScrollingEnabled(false);
        Activity activity = UiUtility.getActivityFromContext(parent.getContext());
        // Three columns is the fallback when no Activity can be found from the context. Otherwise
        // the grid fits as many minimum-width columns as the screen allows, e.g. 1080 pixels over
        // a 300-pixel minimum gives 3.
        int sortMenuColumnCount = 3;
        if (activity != null) {
            int sortMenuWidth = UiUtility.getScreenWidth(activity);
            int minColumnWidth = parent.getContext().getResources().getDimensionPixelSize(R.dimen.sort_item_min_width);
            sortMenuColumnCount = sortMenuWidth / minColumnWidth;
        }
        view.setLayoutManager(new GridLayoutManager(parent.getContext(), sortMenuColumnCount));
        // The grid adapter reads this section's links directly, so it is set up once per created
        // holder and never rebound.
        view.setAdapter(new SortItemAdapter());
        return new GenericViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);
        // Dividers and the sort grid need no binding per position.
        if (itemType == 2 || itemType == 1) {return;}

        MenuItemViewHolder menuItemViewHolder = (MenuItemViewHolder) holder;

        // In list style, row positions map one-to-one onto link indices.
        GroupLink item = (GroupLink) links.get(position);
        menuItemViewHolder.textView.setText(item.getTitle());
        menuItemViewHolder.itemView.setTag(item);
        menuItemViewHolder.itemView.setOnClickListener(clickAction);
    }

    /** Set this "block" to show the passed links with the given style. This method handles the
     * RecyclerView change notifications itself by notifying the correct number of items
     * inserted/removed.  */
    public void setLinks(List links, Style style) {
        int oldItemCount = 0;
        if (!Utility.isEmpty(this.links)) {
            // The old row count comes from the style and links still held, before they are
            // replaced, so the removal matches what RecyclerView last saw: one grid row or one row
            // per link, plus the divider.
            int linksCount = this.style == Style.Sort ? 1 : this.links.size();
            oldItemCount = linksCount + 1;
            notifyItemRangeRemoved(0, oldItemCount);
        }
        this.links = links;
        this.style = style;
        if (!Utility.isEmpty(links)) {
            int newItemCount = (style == Style.Sort ? 1 : links.size()) + 1;
            notifyItemRangeInserted(0, newItemCount);
        }
    }

    private class SortItemAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.mediamorph_sort_menu_item, parent, false);
            return new MenuItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GroupLink item = (GroupLink) links.get(position);

            MenuItemViewHolder menuItemViewHolder = (MenuItemViewHolder) holder;
            menuItemViewHolder.textView.setText(item.getTitle());
            menuItemViewHolder.itemView.setTag(item);
            menuItemViewHolder.itemView.setOnClickListener(clickAction);
            // Selected state mirrors the link's active flag, so the current sort option is
            // highlighted.
            menuItemViewHolder.itemView.setSelected(item.isActive());
            menuItemViewHolder.textView.setSelected(item.isActive());
        }

        @Override
        public int getItemCount() {
            return links != null ? links.size() : 0;
        }
    }
}
