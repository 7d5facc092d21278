/*
 * Base for sections that show their data as one horizontally scrolling nested RecyclerView. The
 * section has one item while data is present. Subclasses supply the inner adapter through
 * createAdapter, which is built lazily on bind and rebuilt after each setData. The layout
 * manager's scroll position can be saved to and restored from a Bundle, and a restored state is
 * applied at the next bind.
 */
package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;

import java.util.ArrayList;
import java.util.List;

import privirel.model.Utility;

abstract class PagerSectionAdapter<T> extends TitleArrowSectionAdapter {
    private static final String TAG = "PagerSectionAdapter";

    /**
     * Layout manager of the most recently created holder; saveState reads its scroll state.
     */
    private LinearLayoutManager layout;

    private final List<T> data = new ArrayList<>();
    private RecyclerView.Adapter pagerAdapter;

    /**
     * Restored scroll state not yet applied to a holder; cleared once a bind applies it.
     */
    private Parcelable state;

    PagerSectionAdapter(int margin, int leftMargin, int rightMargin) {
        super(margin, leftMargin, rightMargin);
    }

    @Override
    protected int getCount() {
        return data.isEmpty() ? 0 : 1;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        final Context context = parent.getContext();
        final View view = LayoutInflater.from(context).inflate(R.layout.recycler_pager, parent, false);
        view.setContentDescription(getSectionTitle(parent.getResources()));

        // Height of a 16:9 thumbnail when 3.7 items fit across, but never below the layout height
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Example: a 1080 px parent gives 1080 / 3.7 = 291.9, times 9/16 = 164 px.
        int heightFromRatio = (int)(parent.getWidth()/3.7  * 9f / 16f);
        params.height = Math.max(heightFromRatio, params.height);

        ViewHolder holder = new ViewHolder(view);
        layout = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        holder.recyclerPager.setLayoutManager(layout);
        holder.recyclerPager.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                view.setContentDescription(getSectionTitle(parent.getResources()));
                final int position = parent.getChildAdapterPosition(view);

                final float margin = getItemMargin();
                final DisplayMetrics metrics = parent.getResources().getDisplayMetrics();
                // Every item except the last gets the margin, converted from dp to pixels, on its
                // right.
                if (position != (parent.getAdapter().getItemCount() - 1)) {
                    outRect.right = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, margin, metrics);

                }
                // The first item also gets a left margin, but only when a subclass changes the
                // margin from the 3 dp default.
                if (position == 0 && margin != 3.0F) {
                    outRect.left = (int) TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP, margin, metrics);
                }
            }
        });

        return holder;
    }

    @Override
    protected void bindViewHolder(RecyclerView.ViewHolder wholder, int position) {
        final ViewHolder holder = (ViewHolder) wholder;
        // The inner adapter is reused across binds until setData clears it; it receives this
        // section's own data list and the nested RecyclerView's layout height.
        if (holder.recyclerPager.getAdapter() == null || pagerAdapter == null) {
            pagerAdapter = createAdapter(data, holder.recyclerPager.getLayoutParams().height);
            holder.recyclerPager.setAdapter(pagerAdapter);
        }
        if (state != null) {
            holder.recyclerPager.getLayoutManager().onRestoreInstanceState(state);
            state = null;
        }
    }

    protected float getItemMargin() {
        return 3.0F;
    }

    /**
     * An empty list replacing empty data is ignored, and a null list leaves the data empty.
     * Otherwise the inner adapter is dropped so the next bind builds one for the new data, and the
     * single item is inserted, changed or removed as data appears, changes or goes away.
     */
    public void setData(List<T> data) {
        Utility.Log.d(TAG, "setData(), data empty: %s", Utility.isEmpty(data));
        if (Utility.isEmpty(data) && Utility.isEmpty(this.data)) {
            return;
        }

        boolean oldDataWasEmpty = this.data.isEmpty();
        this.data.clear();
        if (data != null) {
            this.data.addAll(data);
        }
        pagerAdapter = null;

        if (oldDataWasEmpty && !this.data.isEmpty()) {
            notifyItemRangeInserted(0, 1);
        } else if (!oldDataWasEmpty && !this.data.isEmpty()) {
            notifyItemRangeChanged(0, 1);
        } else if (!oldDataWasEmpty) {
            notifyItemRangeRemoved(0, 1);
        }
    }

    public List<T> getData() {
        return this.data;
    }

    @Override
    public void saveState(Bundle outState) {
        // A live layout manager takes priority; otherwise a state restored but not yet bound is
        // passed on so it is not lost.
        if (layout != null) {
            outState.putParcelable("pager_section_layout_state", layout.onSaveInstanceState());
        } else if (state != null) {
            outState.putParcelable("pager_section_layout_state", state);
        }
    }

    @Override
    public void restoreState(Bundle savedState) {
        state = savedState.getParcelable("pager_section_layout_state");
        // Rebinding the section applies the state; with no data it waits until data arrives and
        // the item is bound.
        if (!data.isEmpty()) {
            notifyItemChanged(0);
        }
    }

    protected abstract RecyclerView.Adapter createAdapter(final List<T> data, int pagerHeight);

    private static class ViewHolder extends RecyclerView.ViewHolder {
        private final RecyclerView recyclerPager;

        public ViewHolder(View itemView) {
            super(itemView);
            recyclerPager = itemView.findViewById(R.id.recycler);
        }
    }
}
