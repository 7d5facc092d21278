/*
 * Presents a grid of rows, each holding a variable number of items, as one flat list of
 * RecyclerView positions. Subclasses answer per-row questions by row and item index, and the final
 * overrides translate each flat position through a cached map from each row's first position to
 * its row index. The cache is built on first use and dropped by a data observer, registered at
 * that same moment, whenever any change is notified. Subclasses must therefore report every data
 * change through notify calls for positions to stay correct.
 */
package com.welvofen.privirel.ng.ui.epg.common;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;

import java.util.Map;
import java.util.TreeMap;

public abstract class EpgAdapter extends RecyclerView.Adapter {

    private static class Cache {
        int itemCount;
        // first flat position of a row -> row index
        TreeMap<Integer, Integer> rowOffsets = new TreeMap<>();

        private Cache(EpgAdapter adapter) {
            int itemIndex = 0;
            for (int i = 0; i < adapter.getRowCount(); i++) {
                int itemCount = adapter.getItemCount(i);
                rowOffsets.put(itemIndex, i);
                itemIndex += itemCount;
            }
            this.itemCount = itemIndex;
        }
    }

    /**
     * Any notification invalidates the whole cache, which is rebuilt lazily on the next lookup.
     */
    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            cache = null;
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            cache = null;
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            cache = null;
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            cache = null;
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            cache = null;
        }
    };

    private boolean registeredObserver;
    private Cache cache;

    /**
     * The observer is registered here, on the first call that needs the cache, rather than in a
     * constructor.
     */
    private Cache getCache() {
        if (!registeredObserver) {
            registerAdapterDataObserver(observer);
            registeredObserver = true;
        }
        if (cache == null) {
            cache = new Cache(this);
        }
        return cache;
    }

    public abstract long getEndTime(int row, int item);
    public abstract int getItemCount(int row);

    @Override
    public int getItemCount() {
        return getCache().itemCount;
    }

    @Override
    public final long getItemId(int position) {
        // floorEntry finds the row whose start is at or below position; with the map above,
        // position 3 gives row 2, item 1. The position must be at least 0, since no entry exists
        // below the first start.
        Map.Entry<Integer, Integer> entry = getCache().rowOffsets.floorEntry(position);
        return getItemId(entry.getValue(), position - entry.getKey());
    }

    public abstract long getItemId(int row, int item);

    /**
     * Sums the counts of earlier rows directly instead of using the cache, so it reflects current
     * counts even while the cache is stale.
     */
    public final int getItemPosition(int row, int item) {
        int rowStart = 0;
        for (int i = 0; i < row; i++) {
            rowStart += getItemCount(i);
        }
        return rowStart + item;
    }

    public final Pair<Integer, Integer> getItemPosition(int position) {
        Map.Entry<Integer, Integer> entry = getCache().rowOffsets.floorEntry(position);
        // Returns null when position is below every row start, as with a negative position or when
        // there are no rows.
        return entry == null ? null : Pair.create(entry.getValue(), position - entry.getKey());
    }

    @Override
    public final int getItemViewType(int position) {
        Map.Entry<Integer, Integer> entry = getCache().rowOffsets.floorEntry(position);
        return getItemViewType(entry.getValue(), position - entry.getKey());
    }

    public int getItemViewType(int row, int item) {
        return 0;
    }

    public abstract int getRowCount();
    public abstract long getStartTime(int row, int item);

    /**
     * These convert a row and item to a flat position from the current counts of earlier rows,
     * then notify, which also clears the cache.
     */
    public final void notifyItemRangeChanged(int row, int item, int itemCount) {
        notifyItemRangeChanged(getItemPosition(row, item), itemCount);
    }

    public final void notifyItemRangeInserted(int row, int item, int itemCount) {
        notifyItemRangeInserted(getItemPosition(row, item), itemCount);
    }

    public final void notifyItemRangeRemoved(int row, int item, int itemCount) {
        notifyItemRangeRemoved(getItemPosition(row, item), itemCount);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        Map.Entry<Integer, Integer> entry = getCache().rowOffsets.floorEntry(position);
        onBindViewHolder(viewHolder, (int) entry.getValue(), position - (int) entry.getKey());
        // Marks the view as freshly bound under a dedicated tag key.
        viewHolder.itemView.setTag(R.id.epg_adapter_just_bound_tag, true);
    }

    public abstract void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int row, int item);

    /**
     * Hook with a no-op default; it receives the row and item plus the relative position, count
     * and edge flags passed to the final overload.
     */
    public void onPostBindViewHolder(RecyclerView.ViewHolder viewHolder,
                                     int row, int item,
                                     int position, int numPositions,
                                     boolean left, boolean right) {

    }

    public final void onPostBindViewHolder(RecyclerView.ViewHolder viewHolder,
                                           int position, int relativePosition, int numPositions,
                                           boolean left, boolean right) {
        // Converts the flat position to row and item, then forwards relativePosition in the hook's
        // position argument.
        Map.Entry<Integer, Integer> entry = getCache().rowOffsets.floorEntry(position);
        onPostBindViewHolder(viewHolder,
                entry.getValue(), position - entry.getKey(),
                relativePosition, numPositions,
                left, right);
    }
}
