/*
 * Sets item offsets for a RecyclerView grid so neighbouring items get a horizontal gap and rows
 * get a bottom gap. With a WatchableDetailsButtonAdapter it walks every item's span size to find
 * row breaks, because rows can hold a varying number of items; for other adapters it assumes
 * spanCount items per row. Both paths yield the item count of the last row, which decides which
 * items get bottom padding.
 */
package com.welvofen.privirel.ng.ui.controls;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.ng.ui.mediamorph.blocks.WatchableDetailsButtonAdapter;

import java.util.Objects;

public class GridDecoration extends RecyclerView.ItemDecoration {

    private final int padding;
    private final int spanCount;

    /**
     * Only its presence matters: when set, every item gets bottom padding, the last row included.
     */
    private Integer bottom;

    public GridDecoration(int padding, int spanCount) {
        this.padding = padding;
        this.spanCount = spanCount;
    }

    public GridDecoration(int padding, int spanCount, int bottom) {
        this.padding = padding;
        this.spanCount = spanCount;
        this.bottom = bottom;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        final int padding = this.padding;

        int position = parent.getChildAdapterPosition(view);
        int lastRowElementCount;

        if (parent.getAdapter() instanceof WatchableDetailsButtonAdapter) {
            WatchableDetailsButtonAdapter adapter = (WatchableDetailsButtonAdapter) parent.getAdapter();
            int spans = 0;
            boolean lastColumn = true;
            boolean firstColumn = true;
            lastRowElementCount = 0;

            // Rows are rebuilt by summing span sizes: an item that keeps the sum within spanCount
            // joins the current row, otherwise it starts a new one. E.g. spanCount 2 with spans 1,
            // 1, 2 gives rows [0,1] and [2]; for position 0 both flags turn false, so it gets
            // right padding, while position 2 starts a row, keeps both flags true and gets padding
            // on both sides.
            for (int i = 0; i < parent.getAdapter().getItemCount(); i++) {
                int spanSize = adapter.getSpanSizeForPosition(i);
                spans += spanSize;

                if (spans <= spanCount) {
                    // Still in the same row
                    lastRowElementCount += 1;

                    if (i == position) {
                        lastColumn = false;
                    } else if (i - 1 == position) {
                        firstColumn = false;
                    }
                } else {
                    // New row, hopefully we don't meet our view
                    spans = spanSize;
                    lastRowElementCount = 1;
                }
            }


            if (spanCount > 1) {
                if (firstColumn) {
                    if (!lastColumn) {
                        outRect.left = padding / 2;
                    } else {
                        outRect.left = padding / 2;
                        outRect.right = padding / 2;
                    }
                } else {
                    outRect.right = padding / 2;
                }
            }
        } else {
            // E.g. 7 items in 3 columns leave 1 in the last row, so positions 0 to 5 get bottom
            // padding; 6 items give 0, treated as a full last row of 3.
            lastRowElementCount = Objects.requireNonNull(parent.getAdapter()).getItemCount() % spanCount;
            lastRowElementCount = lastRowElementCount == 0 ? spanCount : lastRowElementCount;

            // The halves add up, so each gap between columns is one padding wide; an odd padding
            // loses a pixel to integer division.
            if (spanCount > 1) {
                // If we are in first column, add padding on the right only
                if (position % spanCount == 0) {
                    outRect.right = padding / 2;
                    // If we are in last column, add padding on the left only
                } else if (position % spanCount == spanCount - 1) {
                    outRect.left = padding / 2;
                } else {
                    // If we are neither first nor last, add padding to both sides
                    outRect.left = padding / 2;
                    outRect.right = padding / 2;
                }
            }
        }


        // Add extra padding to all but last row, or to every row when a bottom is set
        if (bottom != null) {
            outRect.bottom = padding;
        } else {
            if (position < parent.getAdapter().getItemCount() - lastRowElementCount) {
                outRect.bottom = padding;
            }
        }
    }

}
