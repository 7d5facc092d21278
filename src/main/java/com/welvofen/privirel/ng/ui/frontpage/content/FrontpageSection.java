/*
 * Shows one front-page section to the outer SectionAdapter as a single row, present only while the
 * section has data, holding a horizontal RecyclerView whose inner adapter comes from the
 * subclass's createAdapter. setData replaces the contents of the section's own list in place.
 * Before any view holder exists it only notifies the outer adapter; afterwards it diffs old
 * against new and dispatches the changes to the inner adapter. An observer on the inner adapter
 * styles the header, sets the title and restores the saved scroll position once items are
 * inserted. The constructor and saveState carry that layout state through a Bundle keyed by the
 * section id.
 */
package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.IdentifiableListDiffUtilCallback;
import com.welvofen.privirel.ng.ui.SectionAdapter;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.mediamorph.data.ThemeDefinition;

public abstract class FrontpageSection extends SectionAdapter.Section {

    /**
     * Title of the section.
     */
    protected final String title;

    /**
     * Identifier of the section.
     */
    protected final String id;

    /**
     * Listener for opening the section.
     */
    public interface OnOpenListener {
        void onOpen(Context context, FrontpageSection section);
    }

    /**
     * Data list.
     */
    private final List data = new ArrayList();

    /**
     * The theme.
     */
    protected final ThemeEvaluator theme;

    /**
     * The recycler view adapter to use.
     */
    private RecyclerView.Adapter adapter;

    /**
     * Layout manager.
     */
    private LinearLayoutManager layoutManager;

    /**
     * The layout state of the section.
     */
    private Parcelable state;

    private OnOpenListener onTitleClickedListener;

    /**
     * Construct a new instance of this class by using given definition.
     *
     * @param title      The title of this section.
     * @param id         ID of this section.
     * @param definition The theme definition to use.
     * @param context    Context.
     * @param bundle     Restored state of the section.
     */
    public FrontpageSection(final String title, final String id, final ThemeDefinition definition, final Context context, final Bundle bundle) {
        theme = new ThemeEvaluator(definition, null, context);
        this.title = title;
        this.id = id;
        // The layout state is read from a nested bundle under this section's id, the same key
        // saveState writes. It is held until the first item insertion applies it.
        if (bundle != null) {
            final Bundle sectionState = bundle.getBundle(id);
            if (sectionState != null) {
                state = sectionState.getParcelable("frontpage_section_layout_state");
            }
        }
    }

    /**
     * @param data Data to store.
     */
    public void setData(final List data) {
        // A null list is treated as empty. The incoming elements are copied into the section's own
        // list, so this.data stays the same list instance that was handed to createAdapter.
        List newData;
        if (data == null) {
            newData = new ArrayList();
        } else {
            newData = data;
        }

        // With no adapter yet, no row has been created, so there is nothing to diff;
        // notifyDataSetChanged here goes to the outer section adapter.
        if (adapter == null) {
            this.data.clear();
            this.data.addAll(newData);
            notifyDataSetChanged();
        } else {
            // The diff must be calculated before this.data is cleared, because the callback reads
            // the old contents from it. The updates are dispatched only after the list holds the
            // new data.
            final IdentifiableListDiffUtilCallback callback = new IdentifiableListDiffUtilCallback(this.data, newData);
            final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(callback);
            final boolean wasEmpty = this.data.isEmpty();
            this.data.clear();
            this.data.addAll(newData);
            diffResult.dispatchUpdatesTo(adapter);
            // getItemCount switches between 0 and 1 only when emptiness changes, so the outer row
            // must also be added or removed. For example, going from 0 items to 3 makes wasEmpty
            // true and isEmpty false, so the row count goes from 0 to 1.
            if (wasEmpty != this.data.isEmpty()) {
                notifyDataSetChanged();
            }
        }
    }

    public List getData() {
        return data;
    }

    /**
     * @param data the data to use
     * @return the adapter for the data.
     */
    protected abstract RecyclerView.Adapter createAdapter(List data);

    /**
     * Bridges inner adapter events to the outer row. A full change is forwarded as a full change,
     * and insertions refresh the header.
     */
    private void addAdapterListener(final SectionViewHolder holder) {
        holder.recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
                showTutorial(holder, "frontpage");
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                theme.applyColor(ThemeDefinition.Color.NEUTRAL_700, holder.title);
                theme.applyColor(ThemeDefinition.Color.NEUTRAL_700, holder.open.getDrawable());
                holder.itemView.setBackgroundColor(theme.getBackgroundColor());

                holder.open.setVisibility(onTitleClickedListener != null ? View.VISIBLE : View.GONE);

                if (title != null) {
                    holder.title.setText(title);
                    holder.title.setVisibility(View.VISIBLE);
                    holder.itemView.setContentDescription(title);
                }

                // The saved state is applied once and then cleared, so later insertions do not
                // jump the list back to the old scroll position.
                if (state != null) {
                    final RecyclerView.LayoutManager layoutManager = holder.recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        layoutManager.onRestoreInstanceState(state);
                    }
                    state = null;
                }

                showTutorial(holder, "frontpage");
            }
        });
    }

    /**
     * Hook for subclasses; the default does nothing. It is called after data events and when the
     * section becomes visible.
     */
    protected void showTutorial(final SectionViewHolder holder, final String id) {
        // nop.
    }

    /**
     * @param onTitleClickedListener The title click listener to use.
     */
    public void setOnTitleClickedListener(final OnOpenListener onTitleClickedListener) {
        this.onTitleClickedListener = onTitleClickedListener;
        // Row 0 is the only row this section ever has.
        super.notifyItemChanged(0);
    }

    /**
     * Intentionally empty: all view set-up happens in onCreateViewHolder and in the adapter
     * observer.
     */
    @Override
    public final void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

    }

    @NonNull
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {

        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stripe_block, parent, false);
        final SectionViewHolder holder = new SectionViewHolder(view);

        // Each created row gets a new layout manager; the field keeps the latest one so saveState
        // can read its scroll position.
        layoutManager = new LinearLayoutManager(parent.getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        holder.recyclerView.setLayoutManager(layoutManager);
        holder.recyclerView.setNestedScrollingEnabled(false);
        holder.recyclerView.setMinimumHeight(parent.getContext().getResources().getDimensionPixelSize(R.dimen.vod_cover_height_landscape));

        holder.recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The first item gets the outer margin on its left. The last item gets the outer
                // margin on its right, and every other item gets item spacing there. With 3 items,
                // position 0 has left margin and spacing, 1 has spacing, and 2 has the right
                // margin.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = parent.getResources().getDimensionPixelSize(R.dimen.stripe_horizontal_margin);
                }
                if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
                    outRect.right = parent.getResources().getDimensionPixelSize(R.dimen.stripe_horizontal_margin);
                } else {
                    outRect.right = parent.getResources().getDimensionPixelSize(R.dimen.stripe_item_spacing);
                }
            }
        });

        adapter = createAdapter(data);
        holder.recyclerView.setAdapter(adapter);

        // The observer is registered before the initial insert notification, so the header is
        // styled and titled for data that is already present. With empty data, that happens later,
        // when setData dispatches insertions.
        addAdapterListener(holder);

        if (!data.isEmpty()) {
            adapter.notifyItemRangeInserted(0, data.size());
        }

        return holder;
    }

    @Override
    public final int getItemCount() {
        // The whole horizontal list is a single row, or no row while data is empty.
        return data.size() > 0 ? 1 : 0;
    }

    @Override
    public void setSectionVisibilityInfo(boolean isSectionVisible, @NonNull RecyclerView.ViewHolder holder) {
        super.setSectionVisibilityInfo(isSectionVisible, holder);
        if (isSectionVisible && holder instanceof SectionViewHolder) {
            showTutorial((SectionViewHolder) holder, "frontpage");
        }
    }

    @Override
    public void saveState(Bundle bundle) {
        Parcelable state;

        final Bundle sectionState = new Bundle();

        // A live layout manager gives the current scroll position. Otherwise a restored but not
        // yet applied state is carried forward so it survives another save. A bundle is always
        // stored under id, even when it is empty.
        if (layoutManager != null) {
            state = layoutManager.onSaveInstanceState();
            sectionState.putParcelable("frontpage_section_layout_state", state);
        } else {
            state = this.state;
            if (state != null) {
                sectionState.putParcelable("frontpage_section_layout_state", state);
            }
        }

        bundle.putBundle(id, sectionState);
    }

    protected class SectionViewHolder extends RecyclerView.ViewHolder {
        protected final TextView title;
        protected final ImageView open;
        protected final RecyclerView recyclerView;

        SectionViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.stripe_title);
            open = view.findViewById(R.id.stripe_open);
            recyclerView = view.findViewById(R.id.recycler);
            // A tap anywhere on the row opens the section, but only once a listener has been set.
            view.setOnClickListener(v -> {
                if (onTitleClickedListener != null) {
                    onTitleClickedListener.onOpen(v.getContext(), FrontpageSection.this);
                }
            });
        }
    }
}
