/*
 * Waits for a layout pass in which the RecyclerView has a non-zero width. It then works out how
 * many cover widths fit, sets that as the span count on a grid layout manager, and gives the
 * resulting cell width to the adapter. After that one successful pass it removes itself.
 */
package com.welvofen.privirel.ng.ui.vod;

import android.content.Context;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;

public class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private Context context;
    private final RecyclerView recyclerView;
    private final ContentAdapter adapter;
    private final RecyclerView.LayoutManager layoutManager;
    private final int coverWidthResourceId;

    public GlobalLayoutListener(Context context, RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager, ContentAdapter adapter, CoverOrientation orientation) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;
        this.adapter = adapter;
        coverWidthResourceId = orientation == CoverOrientation.Portrait ? R.dimen.vod_cover_width : R.dimen.vod_cover_width_landscape;
    }

    @Override
    public void onGlobalLayout() {
        int parentWidth = recyclerView.getWidth();
        if(parentWidth == 0)
            return;
        // Example: 1080 px wide with 300 px covers gives 3 columns and 360 px cells; a view
        // narrower than one cover still gets 1 column.
        int columns = parentWidth / context.getResources().getDimensionPixelSize(coverWidthResourceId);
        if(columns < 1) {
            columns = 1;
        }
        if(layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager)layoutManager).setSpanCount(columns);
        }
        int itemWidth = parentWidth / columns;
        if(adapter != null) {
            adapter.setItemWidth(itemWidth);
        }

        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }
}
