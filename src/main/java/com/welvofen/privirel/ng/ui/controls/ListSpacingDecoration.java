package com.welvofen.privirel.ng.ui.controls;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the items of a list or grid evenly: each item gets half the spacing on every side, so two
 * neighbours are a full spacing apart.
 */
public class ListSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int horizontalSpacing;
    private final int verticalSpacing;

    /**
     * Spacing in pixels, the same in both directions.
     */
    public ListSpacingDecoration(int spacing) {
        this.horizontalSpacing = spacing;
        this.verticalSpacing = spacing;
    }

    /**
     * The dimensions are rounded to whole pixels.
     */
    public ListSpacingDecoration(Context context, @DimenRes int horizontalSpacingRes, @DimenRes int verticalSpacingRes) {
        this.horizontalSpacing = context.getResources().getDimensionPixelSize(horizontalSpacingRes);
        this.verticalSpacing = context.getResources().getDimensionPixelSize(verticalSpacingRes);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Integer division drops a pixel on odd spacings: 9 gives 4 a side, so neighbours end up 8
        // apart. Items at the list edges also get half a spacing toward the parent.
        outRect.left = horizontalSpacing / 2;
        outRect.right = horizontalSpacing / 2;
        outRect.top = verticalSpacing / 2;
        outRect.bottom = verticalSpacing / 2;
    }
}
