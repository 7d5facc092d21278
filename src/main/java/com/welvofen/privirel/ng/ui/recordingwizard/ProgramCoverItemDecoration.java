/*
 * Spaces the cards in a grid of spanCount columns. Every cell gets top padding. Outer columns get
 * the full padding on their outer edge and half of it toward their neighbour, and cells on the
 * last row also get bottom padding.
 */
package com.welvofen.privirel.ng.ui.recordingwizard;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ProgramCoverItemDecoration extends RecyclerView.ItemDecoration
{
    private final int padding;
    private final int spanCount;

    public ProgramCoverItemDecoration (final int padding, final int spanCount)
    {
        this.padding = padding;
        this.spanCount = spanCount;
    }

    /**
     * Counts the cells on the final row from the remainder; for example, 7 items in 3 columns
     * leave rest 1, so only position 6 qualifies, while 6 items give rest 0, so positions 3 to 5
     * qualify.
     */
    private boolean isOnLastRow (final int position, final int adapterSize)
    {
        final int rest = adapterSize % spanCount;
        final int cellsOnLastRow = (rest != 0 ? rest : spanCount);
        return position >= adapterSize - cellsOnLastRow;
    }

    @Override
    public void getItemOffsets (final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state)
    {
        final int position = parent.getChildAdapterPosition(view);
        outRect.top = padding;

        final int adapterSize = parent.getAdapter().getItemCount();

        if (spanCount == 1) {
            outRect.left = padding;
            outRect.right = padding;
        } else {
            // For example, with spanCount 3, position 4 falls in column 1, a middle column, and
            // gets half padding on both sides; integer division turns a padding of 5 into 2.
            final int column = position % spanCount;
            if (column == spanCount - 1) {
                outRect.left = padding / 2;
                outRect.right = padding;
            } else if (column == 0) {
                outRect.left = padding;
                outRect.right = padding / 2;
            } else {
                outRect.left = padding / 2;
                outRect.right = padding / 2;
            }
        }

        if (isOnLastRow(position, adapterSize)) {
            outRect.bottom = padding;
        }
    }
}
