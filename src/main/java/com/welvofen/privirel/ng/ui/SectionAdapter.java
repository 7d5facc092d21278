/*
 * Presents several independent Section objects as one flat RecyclerView list by laying their items
 * end to end in the order they were added. A global position is mapped to a section and a local
 * index by summing item counts, and each view type carries the section index in its upper 16 bits
 * and the section's own view type in its lower 16 bits, so creation and recycling can find the
 * owning section again. Sections report their own changes through notify methods that add their
 * offset before calling the real adapter notifications. A single mutable SectionResult is shared
 * by every lookup. scrollToPosition keeps a smooth scroll aimed at a section item across data
 * changes until it is fully visible or the user drags.
 */
package com.welvofen.privirel.ng.ui;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.ListUpdateCallback;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SectionAdapter extends RecyclerView.Adapter {
    /**
     * Listener from the latest scrollToPosition call; kept so the next call can detach it from
     * every RecyclerView first.
     */
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Reused for every lookup, so each getSection or convertViewTypeToSection call overwrites the
     * result of the previous one.
     */
    private SectionResult sectionResult = new SectionResult();
    private final List sections = new ArrayList();
    /**
     * RecyclerViews this adapter is currently attached to, kept in step by
     * onAttachedToRecyclerView and onDetachedFromRecyclerView; scrolling is applied to each of
     * them.
     */
    private final Set observingRecyclerViews = new HashSet();
    /**
     * Scratch rectangle reused by the scroll listener to measure the visible part of the target
     * view.
     */
    private final Rect sizeRect = new Rect();
    /**
     * Observer from the latest scrollToPosition call; it re-aims the scroll after data changes and
     * is unregistered when scrolling ends or is replaced.
     */
    private RecyclerView.AdapterDataObserver scrollUpdater;

    /**
     * Positions passed to and from a section are local, starting at 0 for its first item; the
     * enclosing adapter adds the offset. Notifications do nothing until the section has been added
     * to an adapter.
     */
    public abstract static class Section implements ListUpdateCallback {
        protected boolean sectionVisible = false;
        private SectionAdapter adapter;

        /**
         * Can be registered on another adapter so its changes are forwarded as changes to this
         * section's item range.
         */
        protected RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // The adapter has a single-item move notification only, so a block move of several
                // items falls back to a full refresh.
                if (itemCount == 1) {
                    notifyItemMoved(fromPosition, toPosition);
                } else {
                    notifyDataSetChanged();
                }
            }
        };

        /**
         * Refreshes the whole combined adapter, not only this section's items.
         */
        public void notifyDataSetChanged() {
            if (adapter == null) return;
            adapter.notifyDataSetChanged();
        }

        public void notifyItemChanged(int position) {
            if (adapter == null) return;
            adapter.notifyItemChanged(this, position);
        }

        public void notifyItemInserted(int position) {
            if (adapter == null) return;
            adapter.notifyItemInserted(this, position);
        }

        public void notifyItemMoved(int fromPosition, int toPosition) {
            if (adapter == null) return;
            adapter.notifyItemMoved(this, fromPosition, toPosition);
        }

        public void notifyItemRangeChanged(int positionStart, int itemCount) {
            if (adapter == null) return;
            adapter.notifyItemRangeChanged(this, positionStart, itemCount);
        }

        public void notifyItemRangeInserted(int positionStart, int itemCount) {
            if (adapter == null) return;
            adapter.notifyItemRangeInserted(this, positionStart, itemCount);
        }

        public void notifyItemRangeRemoved(int positionStart, int itemCount) {
            if (adapter == null) return;
            adapter.notifyItemRangeRemoved(this, positionStart, itemCount);
        }

        public void notifyItemRemoved(int position) {
            if (adapter == null) return;
            adapter.notifyItemRemoved(this, position);
        }

        /**
         * Must fit in 16 bits: the value is ORed into the lower half of the combined view type and
         * recovered by masking with 0xffff.
         */
        public int getItemViewType(int position) {
            return 0;
        }

        public int getMaxSpanCount(int totalSpanCount) {
            return 1;
        }

        public int getPreferableSpanCount(int position, int totalSpanCount) {
            return 1;
        }

        public abstract int getItemCount();

        /**
         * Called by addSection; links the section to the adapter so its notify methods start
         * taking effect.
         */
        private void setAdapter(SectionAdapter adapter) {
            this.adapter = adapter;
        }

        /**
         * sectionIndex is the item's local position within this section, not the global adapter
         * position.
         */
        public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int sectionIndex);
        /**
         * Receives the section's own view type, with the section index already masked off.
         */
        public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        /**
         * These ListUpdateCallback methods let a DiffUtil result be dispatched straight to the
         * section as local range notifications.
         */
        @Override
        public void onInserted(int position, int count) {
            notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            notifyItemRangeRemoved(position, count);
        }

        @Override
        public void onMoved(int fromPosition, int toPosition) {
            notifyItemMoved(fromPosition, toPosition);
        }

        @Override
        public void onChanged(int position, int count, Object payload) {
            notifyItemRangeChanged(position, count);
        }

        public void onViewRecycled(RecyclerView.ViewHolder holder) {
        }

        public void scrollToPosition(int position) {
            if (adapter == null) return;
            adapter.scrollToPosition(this, position);
        }

        public void stop() {
            // Override in child class if needed
        }

        public void saveState(Bundle bundle) {
            // Override in child class if needed
        }

        public void restoreState(Bundle bundle) {
            // Override in child class if needed
        }

        /**
         * The base version only stores the flag; holder may be null, as clearSectionVisibilities
         * passes null, so overrides must accept that.
         */
        public void setSectionVisibilityInfo(boolean visibility, RecyclerView.ViewHolder holder) {
            sectionVisible = visibility;
        }

        public void onSectionVisible(RecyclerView.ViewHolder holder) {
            setSectionVisibilityInfo(true, holder);
        }
    }

    /**
     * Sections are placed after all earlier ones, so the order of addSection calls fixes their
     * positions. No adapter notification is sent here.
     */
    public void addSection(Section section) {
        section.setAdapter(this);
        sections.add(section);
    }

    /**
     * Resets the visible flag of each section, passing a null holder.
     */
    public void clearSectionVisibilities() {
        int count = sections.size();

        for (int i = 0; i < count; i++) {
            ((Section) sections.get(i)).setSectionVisibilityInfo(false, null);
        }
    }

    /**
     * Recomputed by summing every section on each call, so it follows changes in section sizes
     * without any cached total.
     */
    public int getItemCount() {
        int count = sections.size();
        int itemCount = 0;

        for (int i = 0; i < count; i++) {
            itemCount += ((Section) sections.get(i)).getItemCount();
        }

        return itemCount;
    }

    /**
     * Example: with sections of 3 and 5 items, position 4 falls in section 1 at local index 1; if
     * that section returns type 2 for it, the result is (1 << 16) | 2 = 65538.
     */
    public int getItemViewType(int position) {
        return getSection(position).getItemViewType();
    }

    /**
     * Works from the view type rather than the adapter position, so it still finds the section for
     * a holder whose position is no longer valid, such as during recycling.
     */
    public Section getSection(RecyclerView.ViewHolder holder) {
        return convertViewTypeToSection(holder.getItemViewType()).section;
    }

    private SectionAdapter.SectionResult convertViewTypeToSection(int viewType) {
        // Upper 16 bits of the view type hold the section index
        int sectionIndex = (viewType & -65536) >> 16;
        Section section = (Section) sections.get(sectionIndex);
        // Only the section field is meaningful here; the local position is set to 0.
        return this.sectionResult.set(section, sectionIndex, 0);
    }

    public Section getSectionAt(int position) {
        return getSection(position).section;
    }

    public int getSectionPosition(int position) {
        return getSection(position).position;
    }

    /**
     * Sums the item counts of the sections before the given one; for example, with sections of 3,
     * 5 and 4 items, the third starts at offset 8. If the section is not in the list, the loop
     * runs to the end and returns the total count.
     */
    private int getSectionOffset(Section section) {
        int offset = 0;

        for (Object item : sections) {
            Section s = (Section) item;

            if (s == section) {
                break;
            }

            offset += s.getItemCount();
        }

        return offset;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.observingRecyclerViews.add(recyclerView);
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SectionAdapter.SectionResult sectionResult = getSection(position);
        // Section and local position are read at once because the shared result is overwritten by
        // the next lookup.
        sectionResult.section.onBindViewHolder(holder, sectionResult.position);
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SectionAdapter.SectionResult sectionResult = convertViewTypeToSection(viewType);
        // Masking with 0xffff strips the section index, so 65538 reaches section 1 as type 2.
        return sectionResult.section.onCreateViewHolder(parent, viewType & '\uffff');
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.observingRecyclerViews.remove(recyclerView);
    }

    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        getSection(holder).onViewRecycled(holder);
    }

    /**
     * Walks the sections with a running total until the position falls below the end of one;
     * positions past the total item count throw IndexOutOfBoundsException.
     */
    private SectionResult getSection(int position) {
        int count = sections.size();
        int cumulativeItemCount = 0;

        for (int i = 0; i < count; i++) {
            Section section = (Section) sections.get(i);
            if (position < section.getItemCount() + cumulativeItemCount) {
                return this.sectionResult.set(section, i, position - cumulativeItemCount);
            }

            cumulativeItemCount += section.getItemCount();
        }

        throw new IndexOutOfBoundsException("Position: " + position + ", Sections: " + count);
    }

    /**
     * Each of these helpers shifts a section-local position by the section's current offset before
     * sending the standard notification.
     */
    private void notifyItemChanged(Section section, int position) {
        int offset = this.getSectionOffset(section);
        notifyItemChanged(offset + position);
    }

    private void notifyItemInserted(Section section, int position) {
        int offset = this.getSectionOffset(section);
        notifyItemInserted(offset + position);
    }

    private void notifyItemMoved(Section section, int fromPosition, int toPosition) {
        int offset = this.getSectionOffset(section);
        notifyItemMoved(offset + fromPosition, offset + toPosition);
    }

    private void notifyItemRangeChanged(Section section, int positionStart, int itemCount) {
        int offset = this.getSectionOffset(section);
        notifyItemRangeChanged(offset + positionStart, itemCount);
    }

    private void notifyItemRangeInserted(Section section, int positionStart, int itemCount) {
        int offset = this.getSectionOffset(section);
        notifyItemRangeInserted(offset + positionStart, itemCount);
    }

    private void notifyItemRangeRemoved(Section section, int positionStart, int itemCount) {
        int offset = this.getSectionOffset(section);
        notifyItemRangeRemoved(offset + positionStart, itemCount);
    }

    private void notifyItemRemoved(Section section, int position) {
        int offset = this.getSectionOffset(section);
        notifyItemRemoved(offset + position);
    }

    /**
     * Replaces any earlier request, so only the most recent target is followed.
     */
    void scrollToPosition(final Section section, final int position) {
        // Remove old listeners
        if (scrollListener != null) {
            for (RecyclerView recyclerView : (Set<RecyclerView>) observingRecyclerViews) {
                recyclerView.removeOnScrollListener(scrollListener);
            }
        }

        if (scrollUpdater != null) {
            // The earlier observer may already have been unregistered by its scroll listener, and
            // unregistering an observer that is not registered throws, hence the catch.
            try {
                unregisterAdapterDataObserver(scrollUpdater);
            } catch (Exception ignored) {
            }
        }

        // Fixed at call time for the first scroll; later corrections recompute the offset.
        final int adapterPosition = position + getSectionOffset(section);

        // Keep scrolling to the position when the data changes
        scrollUpdater = new RecyclerView.AdapterDataObserver() {
            private void updateScrollPosition() {
                // The offset is recomputed because sections before the target may have grown or
                // shrunk; for example, offset 10 and local position 3 aim at 13, and after 2
                // insertions in an earlier section they aim at 15.
                int updatedPosition = getSectionOffset(section) + position;

                for (RecyclerView other : (Set<RecyclerView>) observingRecyclerViews) {
                    other.smoothScrollToPosition(updatedPosition);
                }
            }

            @Override
            public void onChanged() {
                super.onChanged();
                updateScrollPosition();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                updateScrollPosition();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                super.onItemRangeChanged(positionStart, itemCount, payload);
                updateScrollPosition();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                updateScrollPosition();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                updateScrollPosition();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                updateScrollPosition();
            }
        };

        // Add new listener that will stop scrolling when the desired position has been reached
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    // The scroll is re-checked only after it settles; if no holder exists yet for
                    // the target position, nothing happens and the listener stays registered.
                    case RecyclerView.SCROLL_STATE_IDLE: {
                        // See if the desired view has been rendered, stop animation if has
                        int updatedPosition = position + getSectionOffset(section);
                        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(updatedPosition);

                        if (holder != null) {
                            boolean keepScrolling = false;
                            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                            // Only a LinearLayoutManager gets the full-visibility check; for other
                            // layout managers the scroll counts as done once a holder for the
                            // target exists.
                            if (layoutManager instanceof LinearLayoutManager) {
                                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                                View view = linearLayoutManager.findViewByPosition(updatedPosition);

                                if (view != null) {
                                    // The scroll continues unless the view's visible rectangle
                                    // matches its measured size exactly, meaning the view is not
                                    // clipped.
                                    keepScrolling = !view.getGlobalVisibleRect(sizeRect)
                                            || sizeRect.width() != view.getMeasuredWidth()
                                            || sizeRect.height() != view.getMeasuredHeight();
                                } else {
                                    // View not laid out yet, keep scrolling
                                    recyclerView.smoothScrollToPosition(updatedPosition);
                                    // Leaves the switch, keeping the listener and observer
                                    // registered.
                                    break;
                                }
                            }

                            if (keepScrolling) {
                                recyclerView.smoothScrollToPosition(updatedPosition);
                            } else {
                                // Only the RecyclerView that reported the idle state has the
                                // listener removed here.
                                recyclerView.removeOnScrollListener(this);

                                try {
                                    unregisterAdapterDataObserver(scrollUpdater);
                                } catch (Exception ignored) {
                                }
                            }
                        }

                        break;
                    }

                    // A user drag removes both the scroll listener and the data observer.
                    case RecyclerView.SCROLL_STATE_DRAGGING: {
                        // User started dragging, cancel scrolling
                        recyclerView.removeOnScrollListener(this);

                        try {
                            unregisterAdapterDataObserver(scrollUpdater);
                        } catch (Exception ignored) {
                        }
                    }

                    default:
                        break;
                }
            }
        };

        // Set this position and position listener to all registered recycler views
        registerAdapterDataObserver(scrollUpdater);

        for (RecyclerView recyclerView : (Set<RecyclerView>) observingRecyclerViews) {

            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.smoothScrollToPosition(adapterPosition);
        }
    }

    /**
     * Forwards stop to each section in order.
     */
    public void stop() {
        for (Object item : sections) {
            ((Section) item).stop();
        }
    }

    /**
     * Holds the outcome of one lookup: the owning section, its index shifted into the upper 16
     * bits, and the local position.
     */
    private static class SectionResult {
        private SectionAdapter.Section section;
        private int type;
        private int position;

        private SectionAdapter.SectionResult set(SectionAdapter.Section section, int type, int position) {
            this.section = section;
            this.type = type << 16;
            this.position = position;
            return this;
        }

        private int getItemViewType() {
            // Combines the shifted section index with the section's own type for the stored local
            // position.
            return this.type | this.section.getItemViewType(this.position);
        }
    }
}
