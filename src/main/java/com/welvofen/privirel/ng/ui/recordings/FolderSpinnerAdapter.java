/*
 * Feeds a spinner with a flat, depth-indented list of folders, built from one root folder's tree
 * by FoldersAdapter.createIndentedItems. The adapter starts in a loading state and reports no
 * items until setRootFolder builds the list and clears that flag. The collapsed view shows only
 * the selected folder's name, using a holder cached in the view's tag. Drop-down rows show an
 * icon, pushed right according to the folder's depth, next to the folder's name. Items in the list
 * are FoldersAdapter.IndentedItem entries and are cast to that type on every read.
 */
package com.welvofen.privirel.ng.ui.recordings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.welvofen.privirel.R;

import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Folder;

public class FolderSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private static final String TAG = "FolderSpinnerAdapter";

    private List folderList;
    private boolean loading;
    private final LayoutInflater inflater;
    private int indentation;

    public FolderSpinnerAdapter(final Context context) {
        this.inflater = LayoutInflater.from(context);
        this.folderList = new ArrayList<>();
        // getDimension returns pixels as a float, and the cast truncates it to whole pixels.
        this.indentation = (int)context.getResources().getDimension(R.dimen.timer_item_channel_logo_margin_right);
        // Keeps getCount at 0 until setRootFolder supplies the tree.
        setLoading(true);
    }

    private static int getFolderIconResource(final Folder folder) {
        // Only id 0 gets the all-recordings icon. Any other id, including a negative one, gets the
        // locked or closed icon depending on PIN protection.
        if (folder.getId() == 0) {
            return R.drawable.ic_folder_all_rec;
        } else {
            return folder.isPinProtected() ? R.drawable.ic_folder_locked : R.drawable.ic_folder_closed;
        }
    }

    @Override
    public int getCount() {
        // Reporting 0 while loading stops the spinner from asking for positions that are not in
        // the list yet.
        if (loading) {
            return 0;
        } else {
            return folderList.size();
        }
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
        // A new row is inflated on every call, and convertView is never reused here.
        final View v = inflater.inflate(R.layout.folder_spinner_item_view, parent, false);
        final TextView folderName = (TextView) v.findViewById(R.id.folder_name);
        final FoldersAdapter.IndentedItem ii = (FoldersAdapter.IndentedItem) folderList.get(position);
        ImageView icon = (ImageView) v.findViewById(R.id.folder_item_icon);

        // Depth is capped at 5, and one extra step is added as a base indent. For example, level 0
        // gives 1 × indentation, level 2 gives 3 ×, and level 8 gives 6 ×.
        final int padding = Math.min(ii.level, 5) * indentation + indentation;
        icon.setPadding(padding, 0, 0, 0);
        final Folder folder = ii.folder;
        icon.setImageResource(getFolderIconResource(folder));
        folderName.setText(folder.getName(folderName.getContext()));

        return v;
    }

    @Override
    public Object getItem(final int position) {
        if (loading) {
            return null;
        } else {
            return folderList.get(position);
        }
    }

    @Override
    public long getItemId(final int position) {
        if (position < 0) {
            Utility.Log.w(TAG, "getItemId: invalid position");
            // -Long.MAX_VALUE serves as the "no item" id for a negative position and, below, while
            // loading.
            return -Long.MAX_VALUE;
        }
        if (loading) {
            return -Long.MAX_VALUE;
        } else {
            // The folder's own id is used, which is what hasStableIds returning true relies on.
            return ((FoldersAdapter.IndentedItem)folderList.get(position)).folder.getId();
        }
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }

    public int getObjectPosition(final Folder recordingObject) {
        // Scans linearly using Folder.equals and returns the first match, or -1 if there is none.
        for (int i = 0, m = folderList.size(); i < m; i++) {
            if (((FoldersAdapter.IndentedItem)folderList.get(i)).folder.equals(recordingObject)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public synchronized View getView(final int position, final View convertView, final ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = inflater.inflate(R.layout.folder_spinner_view, parent, false);
            final FolderItemHolder holder = new FolderItemHolder(v);
            v.setTag(holder);
        }

        final FolderItemHolder holder = (FolderItemHolder)v.getTag();
        final FoldersAdapter.IndentedItem folderObject = (FoldersAdapter.IndentedItem)folderList.get(position);
        holder.update(folderObject);
        return v;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void setLoading(boolean value) {
        this.loading = value;
    }

    public void setRootFolder(final Folder rootFolder) {
        // A fresh list replaces the old one. A null root leaves it empty, but loading is still
        // cleared, so the count becomes 0 through the list size instead.
        this.folderList = new ArrayList<>();
        if (rootFolder != null) {
            FoldersAdapter.createIndentedItems(rootFolder, folderList, 0);
        }
        setLoading(false);
    }

    /**
     * Holds the name view found once per inflated view, so recycled views skip findViewById.
     */
    private static class FolderItemHolder {
        private TextView folderName;

        public FolderItemHolder(final View container) {
            folderName = (TextView)container.findViewById(R.id.folder_name);
        }

        public void update(final FoldersAdapter.IndentedItem folderObject) {
            folderName.setText(folderObject.folder.getName(folderName.getContext()));
        }
    }
}
