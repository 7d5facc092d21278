/*
 * Shows a horizontal strip of menu groups and reports taps to a GroupLinkListener. The strip can
 * also drive a separate MenuBlockLinks panel that lists the sub-links of the chosen group. The
 * outer section holds one row containing a nested RecyclerView whose MenuAdapter owns the selected
 * group. The click handler changes that selection and the panel together. The initially selected
 * group is the one whose main link points at the current page's self link. ThemeEvaluator supplies
 * colors, and resource colors are the fallback when the theme lacks one.
 */
package com.welvofen.privirel.ng.ui.mediamorph.blocks;

import static privirel.ng.mediamorph.data.ThemeDefinition.Color.NEUTRAL;
import static privirel.ng.mediamorph.data.ThemeDefinition.Color.NEUTRAL_400;
import static privirel.ng.mediamorph.data.ThemeDefinition.Color.NEUTRAL_700;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.ui.GenericViewHolder;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.GroupLinkListener;

import java.util.List;

import privirel.model.Utility;
import privirel.ng.hal.Link;
import privirel.ng.mediamorph.data.Group;
import privirel.ng.mediamorph.data.GroupLink;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.ViewMenuBlock;

public class MenuBlock extends SectionAdapter.Section {

    private ViewMenuBlock blockDefinition;
    /**
     * Built from the page theme, the block's own theme and the context; the outer row and every
     * menu item read colors from it.
     */
    private final ThemeEvaluator theme;
    /**
     * Link of the page being shown; selection and titles mark the current entry by comparing
     * against its href.
     */
    private Link currentSelfLink;
    private GroupLinkListener listener;
    /**
     * May be null, in which case taps never change the selection or show sub-links and only reach
     * the listener.
     */
    private MenuBlockLinks menuBlockLinks;
    private MenuAdapter menuAdapter;

    /**
     * Tapping a group with sub-links toggles them. The first tap selects the group and shows its
     * links in sorted or normal style; a second tap moves the selection back to the group for the
     * current page and clears the panel. A group without sub-links is launched through its main
     * link. The listener is called on every tap, with a null link when the tapped group has
     * sub-links.
     */
    private View.OnClickListener menuItemClickAction = v -> {
        Object o = v.getTag();
        GroupLink linkToLaunch = null;
        if (o instanceof Group) {
            Group menuGroup = (Group) o;
            Group selected = menuAdapter.getSelectedGroup();
            linkToLaunch = Utility.isEmpty(menuGroup.getLinks()) ? menuGroup.getMain() : null;
            if (menuBlockLinks != null) {
                if (selected == null || !selected.equals(menuGroup)) {
                    menuAdapter.setSelectedGroup(menuGroup);
                    menuBlockLinks.setLinks(menuGroup.getLinks(), menuGroup.isSortMenuGroup() ? MenuBlockLinks.Style.Sort : MenuBlockLinks.Style.Normal);
                } else if (selected.equals(menuGroup)) {
                    if (!Utility.isEmpty(selected.getLinks())) {
                        menuAdapter.setSelectedGroup(findCurrentGroup(blockDefinition.getGroups()));
                        menuBlockLinks.setLinks(null, null);
                    }
                }
            }

        } else if (o instanceof GroupLink) {
            linkToLaunch = (GroupLink) o;
        }

        if (listener != null) {
            Container container = new Container(blockDefinition);
            listener.linkSelected(linkToLaunch, container);
        }
    };


    public MenuBlock(Context context, ViewMenuBlock blockDefinition, GroupLinkListener listener, MenuBlockLinks menuBlockLinks, Link currentSelfLink, ThemeDefinition theme) {
        this.blockDefinition = blockDefinition;
        this.listener = listener;
        List<Group> groups = blockDefinition.getGroups();
        this.menuBlockLinks = menuBlockLinks;
        this.currentSelfLink = currentSelfLink;
        // The theme must exist before the adapter, which reads its colors in its own constructor.
        this.theme = new ThemeEvaluator(theme, this.blockDefinition.getTheme(), context);

        menuAdapter = new MenuAdapter(context, groups,this.theme);

        Group currentlyActiveGroup = findCurrentGroup(groups);
        menuAdapter.setSelectedGroup(currentlyActiveGroup);
    }

    /**
     * Matches only groups with no sub-links, comparing the current href with the group's main
     * href. Returns null when no page link is known or nothing matches, which leaves no item
     * highlighted.
     */
    private Group findCurrentGroup(List groups) {
        if (currentSelfLink != null && currentSelfLink.getHref() != null && groups != null) {
            for (Object object : groups) {
                Group g = (Group) object;

                GroupLink main = g.getMain();
                if ((main != null) && currentSelfLink.getHref().equals(main.getHref()) && Utility.isEmpty(g.getLinks())) {
                    return g;
                }
            }
        }
        return null;
    }


    @Override
    public int getItemCount() {
        return 1;
    }

    /**
     * Nothing to bind: the single row's content lives in the nested adapter, which refreshes
     * itself when the selection changes.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater lf = LayoutInflater.from(parent.getContext());
        View view = lf.inflate(R.layout.menu_block, parent, false);
        RecyclerView recycler = view.findViewById(R.id.recycler);
        // Stops the nested horizontal list from taking part in the parent's nested scrolling.
        recycler.setNestedScrollingEnabled(false);
        LinearLayoutManager llm = new LinearLayoutManager(parent.getContext());
        llm.setOrientation(RecyclerView.HORIZONTAL);
        recycler.setLayoutManager(llm);
        recycler.setAdapter(menuAdapter);

        // Without a theme color the divider keeps the color defined in its layout.
        if (theme.hasColor(NEUTRAL_400)) {
            final View divider = view.findViewById(R.id.divider);
            divider.setBackgroundColor(theme.getColor(NEUTRAL_400));
        }

        return new GenericViewHolder(view);
    }

    /**
     * Row holder for one menu item. The arrow image exists only in some layouts and may be null.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ImageView image;


        ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.mediamorph_menu_item_text);
            image = view.findViewById(R.id.mediamorph_menu_item_arrow);
        }
    }

    /**
     * Adapter for the horizontal items. It is an inner class so it can read the block definition,
     * the current self link and the shared click handler.
     */
    private class MenuAdapter extends RecyclerView.Adapter {

        private List groups;
        private final int textColor;
        private final int selectedTextColor;
        private Group selectedGroup;
        private int layout;
        private Drawable drawable;

        MenuAdapter(Context context, List groups, final ThemeEvaluator theme) {
            this.groups = groups;

            textColor = theme.hasColor(NEUTRAL_700)
                    ? theme.getColor(NEUTRAL_700)
                    : ContextCompat.getColor(context, R.color.neutral_700);

            selectedTextColor = theme.hasColor(NEUTRAL_700)
                    ? theme.getColor(NEUTRAL)
                    : ContextCompat.getColor(context, R.color.neutral);

            // Reads the item background from the context theme attribute, falling back to a
            // drawable resource. It tints it with the neutral 700 color and recycles the
            // TypedArray once read. The one drawable instance is used by every selected row.
            final TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{R.attr.mediamorphMenuItemBackground});
            drawable = ContextCompat.getDrawable(context, typedArray.getResourceId(0, R.drawable.mediamorph_menu_item_background_libraries));
            theme.applyColor(NEUTRAL_700, drawable);
            typedArray.recycle();


            // The SUB_MENU type uses the sub-menu item layout; any other value uses the standard
            // menu item layout.
            layout = "SUB_MENU".equals(blockDefinition.getMenuType()) ? R.layout.mediamorph_sub_menu_item : R.layout.mediamorph_menu_item;
        }

        /**
         * The main link wins if its href matches the current page. Otherwise the first sub-link
         * that matches the href or reports itself active is returned. Null when no page link is
         * known.
         */
        private GroupLink findCurrentLink(Group group) {
            if (currentSelfLink != null && currentSelfLink.getHref() != null) {
                final GroupLink main = group.getMain();
                if (main != null && currentSelfLink.getHref().equals(main.getHref())) {
                    return main;
                }

                final List<GroupLink> links = group.getLinks();
                if (links != null) {
                    for (GroupLink link : links) {
                        if (currentSelfLink.getHref().equals(link.getHref()) || link.isActive()) {
                            return link;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Joins the main title and the current link title with ": ". For example, main "Movies"
         * with current link "Drama" gives "Movies: Drama", and with no current link gives
         * "Movies".
         */
        private String findTitle(Group group) {
            final GroupLink link = findCurrentLink(group);
            final StringBuilder sb = new StringBuilder();
            if ((group.getMain() != null) && !TextUtils.isEmpty(group.getMain().getTitle())) {
                sb.append(group.getMain().getTitle());
                if ((link != null) && !TextUtils.isEmpty(link.getTitle())) {
                    sb.append(": ");
                }
            }

            if (link != null) {
                sb.append(link.getTitle());
            }

            return sb.toString();
        }

        private String getGroupName(Group group) {
            // MAIN menus show only each group's main title; other menu types include the current
            // sub-link in the label.
            if ("MAIN".equals(blockDefinition.getMenuType())) {
                return group.getMain().getTitle();
            }

            return findTitle(group);
        }


        @Override
        public int getItemCount() {
            return (groups != null) ? groups.size() : 0;
        }

        Group getSelectedGroup() {
            return selectedGroup;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ViewHolder h = (ViewHolder) holder;
            Group g = (Group) groups.get(position);
            h.textView.setText(getGroupName(g));
            // Only MAIN menus highlight the selected item with the shared background and selected
            // text color. Other types keep their layout's look.
            if ("MAIN".equals(blockDefinition.getMenuType())) {
                if (g.equals(selectedGroup)) {
                    h.textView.setBackground(drawable);
                    h.textView.setTextColor(selectedTextColor);
                } else {
                    h.textView.setBackground(null);
                    h.textView.setTextColor(textColor);
                }
            }
            // The tag carries the group to menuItemClickAction, which uses its type to choose
            // between group and link handling.
            h.itemView.setTag(g);
            h.itemView.setOnClickListener(menuItemClickAction);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater lf = LayoutInflater.from(parent.getContext());
            View view = lf.inflate(layout, parent, false);

            ViewHolder result = new ViewHolder(view);

            theme.applyColor(NEUTRAL_700, result.textView);
            // Tints the arrow only when the inflated layout contains it.
            if (result.image != null) {
                theme.applyColor(NEUTRAL_700, result.image.getDrawable());
            }
            return result;
        }

        void setSelectedGroup(Group selectedGroup) {
            this.selectedGroup = selectedGroup;
            // Rebinds every row so the highlight moves from the old selection to the new one.
            notifyDataSetChanged();

        }
    }
}
