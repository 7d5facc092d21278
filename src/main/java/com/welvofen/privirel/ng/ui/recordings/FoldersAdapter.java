/*
 * Backs the recordings folder list. Adapter position 0 is a quota bar, and every later position p
 * shows items[p-1]. resetFolders rebuilds items from the recordings manager's hierarchy as
 * depth-first IndentedItems, then puts eight predefined folders in front of it, but only when the
 * hierarchy produced something. Folder-change callbacks rebuild the list, while quota callbacks
 * only trigger a redraw. The constructor registers with the quota provider, and close() removes
 * that registration again. The layout inflater is created lazily on the first getView.
 */
package com.welvofen.privirel.ng.ui.recordings;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.QuotaProvider;
import com.welvofen.privirel.ng.model.RecordingsManager;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Folder;
import privirel.ng.data.Quota;

public class FoldersAdapter extends BaseAdapter
        implements RecordingsManager.FolderListener, QuotaProvider.QuotaListener {
    /**
     * Raw list of IndentedItem. The entry at index i is shown at adapter position i + 1.
     */
    private List items;
    private RecordingsManager recsMngr;
    private LayoutInflater inflater;
    private Context context;
    /**
     * The predefined entries are built once in the constructor and added again on every rebuild.
     */
    private IndentedItem timersItem;
    private IndentedItem newestItem;
    private IndentedItem wildcardsItem;
    private IndentedItem expiringItem;
    private IndentedItem recycleItem;
    private IndentedItem moviesItem;
    private IndentedItem seriesItem;
    private IndentedItem duplicatesItem;

    /**
     * Pairs a folder with its depth in the tree: 0 for the root and for each predefined entry, and
     * parent depth + 1 for a subfolder.
     */
    public static class IndentedItem {
        public Folder folder;
        public int level;
        public IndentedItem(final Folder folder, final int level) {
            this.folder = folder;
            this.level = level;

        }
    }

    public FoldersAdapter(final Context ctx) {
        this.context = ctx;
        items = new ArrayList<>();
        recsMngr = PrivirelApplication.getInstance().getRecordingsManager();
        timersItem = new IndentedItem(Folder.createPredefinedFolder(Folder.TIMER_FOLDER), 0);
        timersItem.folder.setName(ctx.getString(R.string.recs_timers_name));
        newestItem = new IndentedItem(Folder.createPredefinedFolder(Folder.NEWEST_FOLDER), 0);
        newestItem.folder.setName(ctx.getString(R.string.newest_folder_name));
        wildcardsItem = new IndentedItem(Folder.createPredefinedFolder(Folder.WILDCARD_FOLDER), 0);
        wildcardsItem.folder.setName(ctx.getString(R.string.recs_rules_name));
        expiringItem = new IndentedItem(Folder.createPredefinedFolder(Folder.EXPIRING_FOLDER), 0);
        expiringItem.folder.setName(ctx.getString(R.string.recs_expiring_name));
        recycleItem = new IndentedItem(Folder.createPredefinedFolder(Folder.RECYCLE_BIN_FOLDER), 0);
        recycleItem.folder.setName(ctx.getString(R.string.recs_recycle_bin_name));
        moviesItem = new IndentedItem(Folder.createPredefinedFolder(Folder.MOVIES_FOLDER), 0);
        moviesItem.folder.setName(ctx.getString(R.string.movies_folder_name));
        seriesItem = new IndentedItem(Folder.createPredefinedFolder(Folder.SERIES_FOLDER), 0);
        seriesItem.folder.setName(ctx.getString(R.string.series_folder_name));
        duplicatesItem = new IndentedItem(Folder.createPredefinedFolder(Folder.DUPLICATES_FOLDER), 0);
        duplicatesItem.folder.setName(ctx.getString(R.string.recs_remove_duplicates_name));
        // Fills items right away, so getCount is already correct before any view is requested.
        resetFolders();

        final QuotaProvider qProv = PrivirelApplication.getInstance().getQuotaProvider();
        // This registration stays in place until close() is called.
        qProv.addListener(this);
    }

    /**
     * Pre-order traversal, so a parent always comes before its subfolders. For example, a root
     * with children A (which has child A1) and B gives root/0, A/1, A1/2, B/1.
     */
    public static void createIndentedItems(final Folder root, final List list, final int level) {
        list.add(new IndentedItem(root, level));
        Folder[] subfolders = root.getSubFolders();
        if (subfolders != null) {
            for (Folder f : subfolders) {
                createIndentedItems(f, list, level + 1);
            }
        }
    }

    public static int getFolderIconResource(final Folder folder) {
        int iconId;
        // Positive ids are treated as user folders. An id of 0 or below is handled by folder type,
        // and any type not listed falls to the all-recordings icon.
        if (folder.getId() > 0) {
            iconId = folder.isPinProtected() ? R.drawable.ic_folder_locked : R.drawable.ic_folder_closed;
        } else {
            switch(folder.getFolderType()) {
                default:
                    iconId = R.drawable.ic_folder_all_rec;
                    break;
                case Folder.NEWEST_FOLDER:
                    iconId = R.drawable.ic_folder_new_rec;
                    break;
                case Folder.TIMER_FOLDER:
                    iconId = R.drawable.ic_folder_timed_rec;
                    break;
                case Folder.EXPIRING_FOLDER:
                    iconId = R.drawable.ic_folder_expiring;
                    break;
                case Folder.WILDCARD_FOLDER:
                    iconId = R.drawable.ic_settings_light;
                    break;
                case Folder.RECYCLE_BIN_FOLDER:
                    iconId = R.drawable.ic_delete_light;
                    break;
                case Folder.MOVIES_FOLDER:
                    iconId = R.drawable.ic_folder_movies;
                    break;
                case Folder.SERIES_FOLDER:
                    iconId = R.drawable.ic_folder_series;
                    break;
                case Folder.DUPLICATES_FOLDER:
                    iconId = R.drawable.ic_folder_duplicate;
                    break;
            }
        }
        return iconId;
    }

    /**
     * Reuses convertView along with its tagged holder, and shows the provider's cached quota
     * without requesting a new one.
     */
    private View getQuotaView(View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.quota_bar, parent, false);
            convertView.setTag(new QuotaItemHolder(convertView));
        }

        final QuotaItemHolder h = (QuotaItemHolder) convertView.getTag();
        final QuotaProvider q = PrivirelApplication.getInstance().getQuotaProvider();
        h.update(q.getCachedQuota(), parent.getContext().getResources());
        return convertView;
    }

    /**
     * Gives views a fixed id for automation. Ids of 0 or above get the generic folder_item id.
     * Negative ids equal to one of the five listed constants get a specific id. Any other negative
     * id returns early, and setId is not called.
     */
    public static void setAutomationId(final View convertView, final Folder folder) {
        int folderIdentifier = R.id.folder_item;

        if (folder.getId() < 0) { // predefined folder
            if (folder.getId() == Folder.TIMER_FOLDER) {
                folderIdentifier = R.id.recordings_folder_timers;
            } else if (folder.getId() == Folder.NEWEST_FOLDER) {
                folderIdentifier = R.id.recordings_folder_newest;
            } else if (folder.getId() == Folder.WILDCARD_FOLDER) {
                folderIdentifier = R.id.recordings_folder_wildcards;
            } else if (folder.getId() == Folder.EXPIRING_FOLDER) {
                folderIdentifier = R.id.recordings_folder_expiring;
            } else if (folder.getId() == Folder.RECYCLE_BIN_FOLDER) {
                folderIdentifier = R.id.recordings_folder_recycle_bin;
            } else {  // predefined folders with no special id
                return;
            }
        }
        convertView.setId(folderIdentifier);
    }

    public void close() {
        PrivirelApplication.getInstance().getQuotaProvider().removeListener(this);
    }

    @Override
    public int getCount() {
        // The extra 1 is the quota row, so an empty list still has a count of 1.
        return items.size() + 1;
    }

    @Override
    public Object getItem(final int position) {
        // Folders are reached through getFolder instead, which accounts for the quota-row offset.
        return null;
    }

    public Folder getFolder(final int position) {
        // Position 0 (the quota row) or an empty list gives null. Otherwise position p maps to
        // items[p-1].
        return (position > 0 && items != null && items.size() > 0)
                ? ((IndentedItem) items.get(position - 1)).folder : null;
    }

    /**
     * Returns the adapter position of the first item whose type and id both match, which is its
     * index + 1. For example, a match at index 0 returns 1. If nothing matches, it returns -3.
     */
    public int getFolderPositionById(final Long id, final int folderType) {
        int position = 0;
        boolean found = false;

        for (int i = 0; i < items.size(); i++) {
            position++;
            final IndentedItem item = (IndentedItem) items.get(i);
            final Folder folder = item.folder;
            if (folderType == folder.getFolderType()) {
                if (Utility.equals(folder.getId(), id)) {
                    found = true;
                    break;
                }
            }
        }
        return found ? position : -3;
    }

    @Override
    public long getItemId(final int position) {
        // The id is just the position, which is why hasStableIds returns false.
        return position;
    }

    @Override
    public int getItemViewType(final int position) {
        int itemType;
        // The type depends only on position, so each of positions 0–4 recycles views only with
        // itself. Position 0 → 3 (quota), 1 → 4, 2 → 1, 3 → 2, 4 → 5, and everything else → 0.
        // That is six types, matching getViewTypeCount.
        switch (position) {
            default:
                itemType = 0;
                break;
            case 0:
                itemType = 3;
                break;
            case 1:
                itemType = 4;
                break;
            case 2:
                itemType = 1;
                break;
            case 3:
                itemType = 2;
                break;
            case 4:
                itemType = 5;
                break;
        }
        return itemType;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // The inflater is created from the parent's context the first time it is needed.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        final int type = getItemViewType(position);
        // Only type 3 uses a different layout. All other types share ng_folders_item.
        if (type == 3) {
            return getQuotaView(convertView, parent);
        }

        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.ng_folders_item, parent, false);
            final ItemHolder holder = new ItemHolder(v);
            v.setTag(holder);
        }
        final ItemHolder holder = (ItemHolder) v.getTag();
        // Subtracts 1 to skip the quota row at position 0.
        final IndentedItem ii = (IndentedItem) items.get(position - 1);

        holder.update(ii);
        return v;
    }

    /**
     * The number of different types of views.  If the getView and getDropDownView return
     * as many different types as we do, and getItemViewType correctly returns the right
     * one, then the Spinner can correctly recycle views that will always be consistent
     * with a type.
     * @return The number of types this Adapter will ever create
     */
    @Override
    public int getViewTypeCount() {
        return 6;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void onFolderChanged(final Folder folder) {
        // Whichever folder changed, the whole list is rebuilt and redrawn.
        resetFolders();
    }

    @Override
    public void quotaUpdated(Quota q) {
        // The quota row reads the provider's cached quota when it is redrawn, so a redraw is
        // enough here.
        notifyDataSetChanged();
    }

    public void resetFolders() {
        final Folder rootFolder = recsMngr.getFolderHierarchy();
        // The list is cleared in place, and the same instance is kept.
        items.clear();
        if (rootFolder != null) {
            createIndentedItems(rootFolder, items, 0);
        }

        // With a null hierarchy, no predefined entries are added and only the quota row remains.
        // Otherwise the final order is wildcards, recycle bin, duplicates, timers, newest,
        // expiring, movies, series at indices 0–7, followed by the root and its subfolders.
        if (items.size() > 0) {
            items.add(0, wildcardsItem);
            items.add(1, recycleItem);
            items.add(2, duplicatesItem);
            items.add(3, timersItem);
            items.add(4, newestItem);
            items.add(5, expiringItem);
            items.add(6, moviesItem);
            items.add(7, seriesItem);
        }

        notifyDataSetChanged();
    }

    private class ItemHolder {
        private TextView folderName;
        private TextView recordingsCount;
        private View unwatchedIcon;
        private ImageView folderIcon;
        private View folderItem;

        public ItemHolder(final View container) {
            this.folderItem = container;
            this.folderName = (TextView)container.findViewById(R.id.ng_folders_folder_name);
            this.recordingsCount = (TextView)container.findViewById(R.id.ng_folders_recordings_count);
            this.unwatchedIcon = (View)container.findViewById(R.id.ng_folders_unwatched_icon);
            this.folderIcon = (ImageView)container.findViewById(R.id.folder_item_icon);
        }

        private void setFolderLevel(View container, int level) {
            Resources resources = context.getResources();
            int padBottom = resources.getDimensionPixelSize(R.dimen.ng_recs_folder_padding_bottom);
            int padTop = resources.getDimensionPixelSize(R.dimen.ng_recs_folder_padding_top);
            int padHorizontal = resources.getDimensionPixelSize(R.dimen.ng_recs_folder_padding_horizontal);
            // Adds 18 raw pixels per level, capped at level 4, without density scaling. For
            // example, level 2 gives 36 and level 6 gives 72. Only the left padding grows.
            int indent = 18 * Math.min(level, 4);
            container.setPadding(padHorizontal + indent, padTop, padHorizontal, padBottom);
        }

        public void update(final IndentedItem item) {
            final Folder instance = item.folder;
            setAutomationId(folderItem, instance);

            // Both branches set visibility because a recycled view may still show the state of the
            // folder it displayed before.
            if (instance.hasUnseenRecordings()) {
                unwatchedIcon.setVisibility(View.VISIBLE);
            } else {
                unwatchedIcon.setVisibility(View.GONE);
            }
            // The count is hidden when it is 0, and is shown as a plain integer otherwise.
            if (instance.getRecordingCountIncludingOngoing() > 0) {
                recordingsCount.setVisibility(View.VISIBLE);
                recordingsCount.setText(Integer.toString(instance.getRecordingCountIncludingOngoing()));
            } else {
                recordingsCount.setVisibility(View.GONE);
            }
            int iconId = getFolderIconResource(instance);
            folderIcon.setImageResource(iconId);
            folderName.setText(instance.getName(folderName.getContext()));
            // Runs last and replaces all four padding values on the row container.
            setFolderLevel(folderItem, item.level);
        }
    }

}
